package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * Resolves a chain by name and prepares it for running on a single device.
 */
class ChainRunRequester(
    private val projectProvider: () -> DeviceSource,
    private val runOptionsFactory: (recordCoverage: Boolean) -> ChainRunner.RunOptions,
    private val platformNameFor: (DevicePlatform) -> String,
) {
    /**
     * Lookup uses options built with coverage recording off and returns only the first resolved
     * artifact.
     */
    fun findChain(name: String): ArtifactRef? =
        findChainFor(name, runOptionsFactory(false))

    private fun findChainFor(name: String, options: ChainRunner.RunOptions): ArtifactRef? {
        return ChainRunner.resolve(
            projectProvider(),
            listOf(DeviceKey.CHAIN to name),
            options,
        ).firstOrNull()
    }

    /**
     * Wraps [buildRunTarget] and closes the options' coverage session if preparing the run fails.
     */
    fun runChainCatching(name: String, platform: DevicePlatform): Result<PreparedMutationUnit> =
        runCatching {
            // These options record coverage. On success their coverage session travels with the
            // PreparedMutationUnit.
            val options = runOptionsFactory(true)
            val coverage = options.coverage()
            try {
                buildRunTarget(name, platform, options)
            } catch (e: Throwable) {
                // Closed on any failure so the session isn't left open. The rethrow lets
                // runCatching turn the error into a failed Result.
                coverage?.close()
                throw e
            }
        }

    /**
     * Resolves the app id from the chain's own units, falling back to the platform's
     * configured value when none of them yields one.
     */
    private fun buildRunTarget(
        name: String,
        platform: DevicePlatform,
        options: ChainRunner.RunOptions,
    ): PreparedMutationUnit {
        val artifact = findChainFor(name, options)
            ?: error("No chain $name")
        require(artifact.units.isNotEmpty()) { "${artifact.name} has no units" }
        // The first unit whose flow text yields an app id wins. A blank configured platform value
        // becomes null, so appId may be null.
        val appId = artifact.units
            .firstNotNullOfOrNull { AppIdExtractor.extractAppId(it.flowText, platform) }
            ?: platformNameFor(platform).ifBlank { null }
        return PreparedMutationUnit(
            StepSpec(name, null, artifact.name, ""),
            appId,
            artifact,
            options.coverage(),
        )
    }
}
