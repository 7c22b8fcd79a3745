package app.coverage

/**
 * Holds one run's timing and outcome, plus optional device, error and git details.
 */
data class RunHistoryEntry(
    val timestamp: Long,
    val durationMs: Long,
    val passed: Boolean,
    val deviceName: String?,
    val error: String?,
    val gitCommit: String?,
    val gitBranch: String?
)
