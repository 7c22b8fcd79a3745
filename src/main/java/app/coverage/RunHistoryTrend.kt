/*
 * Summarizes a run history as counts, a verdict, flip and streak figures, and notable entries,
 * with a derived pass percentage.
 */
package app.coverage

import kotlin.math.roundToInt

data class RunHistoryTrend(
    val runs: Int,
    val passed: Int,
    val verdict: RunStatus,
    val flips: Int = 0,
    val lastPass: RunHistoryEntry? = null,
    val failingSince: RunHistoryEntry? = null,
    val mixedCommits: List<String> = emptyList(),
    val failStreak: Int = 0
) {
    /**
     * 2 passes out of 3 runs gives 66.67, which rounds to 67. Zero runs gives 0.
     */
    val passRate: Int
        get() = if (runs == 0) 0 else (passed * 100.0 / runs).roundToInt()
}
