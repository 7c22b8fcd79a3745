package app.coverage

/**
 * Statistics of the run history. [passRateDelta] is the pass-rate change and [durationDelta]
 * the average-duration change between the latest runs and the runs before them.
 */
data class RunStats(
    val totalRuns: Int = 0,
    val passCount: Int = 0,
    val failCount: Int = 0,
    val globalPassRate: Int = 0,
    val avgDuration: Long = 0L,
    val passRateDelta: Int = 0,
    val durationDelta: Long = 0L,
    val flipTrend: FlipTrend? = null,
)

/** The run key whose history flips most between pass and fail; [rate] is the flip rate in percent. */
data class FlipTrend(
    val key: String,
    val deviceName: String?,
    val branch: String?,
    val samples: Int,
    val pass: Int,
    val fail: Int,
    val rate: Int,
)
