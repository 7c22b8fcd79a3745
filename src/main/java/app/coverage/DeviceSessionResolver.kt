/*
 * Resolves entries, dependency records and supported platforms for a named unit by delegating to
 * DependencyResolver, which is given two callbacks: one picks a device connection for a platform
 * and step list, the other expands, opens and executes that list. Connections are memoized per
 * platform, connected serial and app id, and list expansions are cached per list. withOptions
 * builds a new resolver whose caches start empty.
 */
package app.coverage

import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.DevicePlatform
import java.util.Optional

class DeviceSessionResolver(
    private val repository: DeviceSource,
    private val deviceManager: DeviceManager,
    private val fallbackSerial: () -> String,
    private val deviceListProvider: () -> List<BuildUnit>,
    private val defaultDeviceProvider: () -> BuildUnit?,
    private val connectionProvider: () -> DeviceConnection?,
    private val options: CoverageStream? = null
) {
    // Resolved connections per platform, device serial and app id; misses are cached as empty.
    private val connectionCache = mutableMapOf<Triple<DevicePlatform, String?, String?>, Optional<DeviceConnection>>()
    private val listCache = RunFlowExpander { repository.flows.value }

    private fun resolveConnection(
        platform: DevicePlatform,
        list: List<StepSpec>
    ): DeviceConnection? {
        // Takes the first connected device of the requested platform, or null when none is
        // connected.
        val connected = deviceManager.devices().value.firstOrNull { it.platform == platform }
        // The app id comes from the first step's path; if there are no steps or extraction yields
        // null, fallbackSerial is used, and a blank fallback becomes null.
        val chainSerial = list.firstOrNull()?.path?.let { AppIdExtractor.extractAppId(it, platform) }
            ?: fallbackSerial().takeIf { it.isNotBlank() }
        val key = Triple(platform, connected?.serial, chainSerial)
        // getOrPut treats a stored null as absent, so the Optional wrapper is what lets a failed
        // lookup stay cached instead of being retried on every call.
        return synchronized(connectionCache) {
            connectionCache.getOrPut(key) {
                Optional.ofNullable(
                    ConnectionFactory.create(
                        connectionProvider(),
                        connected?.serial,
                        platform,
                        chainSerial,
                        ConnectionKeyFactory.create(connected?.serial, platform, chainSerial)
                    )
                )
            }
        }.orElse(null)
    }

    private fun applyRules(
        list: List<StepSpec>,
        connection: DeviceConnection?,
        options: ConnectionOptions,
        ruleOptions: RuleOptions
    ): List<StepSpec> {
        val expanded = listCache.get(list)
        // getOrThrow rethrows an open failure, so execution only runs on a successfully prepared
        // list.
        val prepared = ConnectionOpener.open(expanded, connection, options).getOrThrow()
        return BuildExecutor.execute(
            list = prepared,
            devices = deviceListProvider(),
            target = defaultDeviceProvider(),
            connection = connection,
            options = ruleOptions,
            coverage = this.options
        )
    }

    /**
     * Passes the same dependencies but creates fresh connection and list caches.
     */
    fun withOptions(options: CoverageStream?): DeviceSessionResolver =
        DeviceSessionResolver(
            repository = repository,
            deviceManager = deviceManager,
            fallbackSerial = fallbackSerial,
            deviceListProvider = deviceListProvider,
            defaultDeviceProvider = defaultDeviceProvider,
            connectionProvider = connectionProvider,
            options = options
        )

    /**
     * Declared after the caches, so they are already initialized when the bound callbacks first
     * run.
     */
    private val resolver = DependencyResolver(repository, connectionProvider, ::resolveConnection, ::applyRules)

    fun findEntry(context: DeviceKey, name: String, platform: DevicePlatform): ArtifactRef? =
        resolver.resolve(context, name, platform)

    fun listEntries(context: DeviceKey, name: String): List<DeviceRecord> = resolver.resolveDependencies(context, name)

    fun platformsFor(context: DeviceKey, name: String): Set<DevicePlatform> {
        val unit = resolver.resolve(context, name) ?: return emptySet()
        // Returns every platform the resolved unit supports; an unresolved name yields an empty
        // set.
        return DevicePlatform.entries.filterTo(mutableSetOf()) { DependencyResolver.isSupported(unit, it) }
    }
}
