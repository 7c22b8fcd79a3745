package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * Resolves a target of the given kind to its [ArtifactRef] through [DeviceSessionResolver.findEntry].
 */
internal class ArtifactRefResolver(private val resolver: DeviceSessionResolver) :
    (DeviceKey, String, DevicePlatform) -> ArtifactRef? {

    /**
     * Null when the resolver finds no entry of [key] named [name] for [platform].
     */
    override fun invoke(key: DeviceKey, name: String, platform: DevicePlatform): ArtifactRef? {
        return resolver.findEntry(key, name, platform)
    }
}
