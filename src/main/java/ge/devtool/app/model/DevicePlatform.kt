package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** Mobile platform of a device or a run. */
@Serializable
enum class DevicePlatform {
    /**
     * Serialized by name, so a renamed constant no longer decodes from existing JSON.
     */
    ANDROID,
    IOS,
}
