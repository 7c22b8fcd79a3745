package app.coverage

/**
 * attempts defaults to 1, so a result without retries counts its first run.
 */
data class RegressionItemResult(
    val itemKey: String,
    val deviceSerial: String,
    val startedAtMs: Long,
    val durationMs: Long,
    val state: RunOutcome,
    val attempts: Int = 1,
    val error: String? = null,
    val units: Map<Int, SuiteUnitResult> = emptyMap(),
    val stopped: Boolean = false,
)
