package app.coverage

/**
 * The last step before flows run: checks that the selected build unit is one of the project's, and gives a
 * flow that names no app id for the profile's platform the profile's app.
 */
object BuildExecutor {
    /** [capture] (the flow [log]) ready to run; a failure when the selected build [focus] isn't among [events]. */
    fun execute(
        capture: String,
        events: List<BuildUnit>,
        focus: BuildUnit?,
        app: DeviceConnection?,
        log: String?,
        registry: CoverageStream?
    ): Result<String> = runCatching {
        // A null focus means no build was selected and passes the check; the error names the flow,
        // or says "The flow" when it has no name.
        check(focus == null || focus in events) { "${log ?: "The flow"}: the selected build is not one of the project's" }
        val appId = app?.appId
        // An id the flow already names for this platform, or a neutral one, is kept; without a
        // connection app id the flow is returned unchanged.
        if (appId == null || AppIdExtractor.extractAppId(capture, app.platform) != null) capture
        else AppIdExtractor.withAppId(capture, appId)
    }

    /** [list] ready to run, each as [execute] above; throws on the first failure. */
    fun execute(
        list: List<StepSpec>,
        devices: List<BuildUnit>,
        target: BuildUnit?,
        connection: DeviceConnection?,
        options: RuleOptions,
        coverage: CoverageStream?
    ): List<StepSpec> = list.map { it.copy(path = execute(it.path, devices, target, connection, it.title, coverage).getOrThrow()) }
}
