package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * A device known to the device host: an emulator, simulator or physical device.
 *
 * @property serial the host's id of the device (adb serial or iOS UDID).
 * @property displayName the name shown to the user.
 * @property isOnline false while the device is known but not reachable.
 * @property isPhysicalIos true for a real iPhone/iPad, which needs signed builds.
 */
@Serializable
data class ConnectedDevice(
    val serial: String,
    val displayName: String,
    val platform: DevicePlatform,
    val isOnline: Boolean = true,
    val isPhysicalIos: Boolean = false,
)
