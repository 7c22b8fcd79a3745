package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * Creates session refs by calling [DeviceSessionResolver.findEntry].
 */
internal class SessionFactoryRef(private val resolver: DeviceSessionResolver) :
    (DeviceKey, String, DevicePlatform) -> ArtifactRef? {

    override fun invoke(key: DeviceKey, sessionId: String, platform: DevicePlatform): ArtifactRef? {
        return resolver.findEntry(key, sessionId, platform)
    }
}
