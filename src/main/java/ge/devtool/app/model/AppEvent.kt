package ge.devtool.app.model

/** Events published app-wide on the event bus. */
sealed interface AppEvent {
    /**
     * A run (pipeline, chain or suite) has finished.
     *
     * @property timestamp when the run ended, epoch millis.
     * @property triggerSource what started the run (`manual` or `scheduled`), or null when not recorded.
     * @property groupRunId the suite run this event aggregates, for [RunTargetKind.SUITE].
     * @property outcomes the per-case results of the run.
     */
    data class RunCompleted(
        val timestamp: Long,
        val runId: String,
        val targetKind: RunTargetKind,
        val targetName: String,
        val deviceName: String?,
        val result: RunResult,
        val durationMs: Long,
        val passedSteps: Int = 0,
        val totalSteps: Int = 0,
        val errorMessage: String? = null,
        val cancelled: Boolean = false,
        val triggerSource: String? = null,
        val groupRunId: String? = null,
        val passedCount: Int = 0,
        val failedCount: Int = 0,
        val outcomes: List<CaseOutcome> = emptyList(),
    ) : AppEvent
}
