package app.coverage

/**
 * How a mutation run deploys: the project's ignore list [config], how each
 * platform splits the run over its devices, and whether the platforms run
 * side by side as paired apps.
 */
data class RunConfig(
    val config: Config = Config.default(),
    val perPlatform: DeviceSplit = DeviceSplit.DEFAULT,
    val perPlatformPairedApp: Boolean = false,
) {
    /**
     * Builds just the Config from the file's values, not a whole RunConfig.
     */
    companion object {
        /** The ignore list held in the project's config [file]. */
        fun from(file: ConfigIo.ConfigFile): Config = Config(file.values)
    }
}
