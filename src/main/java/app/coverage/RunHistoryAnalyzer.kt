/*
 * Turns a list of RunRecord into RunStats. summarize dedupes by commit, keeps only PASSED and
 * FAILED runs, and derives counts, rounded pass rate, average duration and tail-window deltas from
 * them. findFlipTrend instead works on the raw records, so repeated runs of one commit count as
 * separate samples there. The helpers return 0 for empty lists.
 */
package app.coverage

import kotlin.math.min
import kotlin.math.roundToInt

class RunHistoryAnalyzer(
    private val tailSize: Int = 10,
    private val minFlipSamples: Int = 3
) {

    fun summarize(records: List<RunRecord>): RunStats {
        if (records.isEmpty()) {
            return RunStats()
        }
        val deduped = RunDeduplicator.dedupeByCommit(records)
        val decided = deduped.filter { it.outcome == RunOutcome.PASSED || it.outcome == RunOutcome.FAILED }
        if (decided.isEmpty()) {
            // Only undecided outcomes remain, so totalRuns is filled in and every other field
            // keeps its default.
            return RunStats(totalRuns = deduped.size)
        }
        val passCount = decided.count { it.outcome == RunOutcome.PASSED }
        val failCount = decided.count { it.outcome == RunOutcome.FAILED }
        // 7 passes out of 9 decided runs gives 77.78, which rounds to 78.
        val globalRate = ((passCount * 100.0) / decided.size).roundToInt()
        val avgDuration = decided.map { it.durationMs }.average().toLong()
        // Compare the latest tailSize runs with the tailSize runs before them; with none before them, nothing changed.
        val ordered = decided.sortedBy { it.timestamp }
        // With 25 ordered runs and tailSize 10, latestRuns are runs 16 to 25 and previousRuns are
        // runs 6 to 15. With 12 runs, previousRuns holds only runs 1 and 2.
        val previousRuns = ordered.dropLast(tailSize).takeLast(tailSize)
        val latestRuns = ordered.takeLast(tailSize)
        val previousRate = passRatePercent(previousRuns)
        val latestRate = passRatePercent(latestRuns)
        val passRateDelta = if (previousRuns.isEmpty()) 0 else latestRate - previousRate
        val previousDuration = averageDurationMs(previousRuns)
        val latestDuration = averageDurationMs(latestRuns)
        val durationDelta = if (previousRuns.isEmpty()) 0L else latestDuration - previousDuration
        val flipTrend = findFlipTrend(records)
        return RunStats(
            totalRuns = deduped.size,
            passCount = passCount,
            failCount = failCount,
            globalPassRate = globalRate,
            avgDuration = avgDuration,
            passRateDelta = passRateDelta,
            durationDelta = durationDelta,
            flipTrend = flipTrend
        )
    }

    private fun findFlipTrend(records: List<RunRecord>): FlipTrend? {
        val decided = records.filter { it.outcome == RunOutcome.PASSED || it.outcome == RunOutcome.FAILED }
        val byKey = decided.groupBy { it.key }
        val candidates = byKey.mapNotNull { (_, group) ->
            val pass = group.count { it.outcome == RunOutcome.PASSED }
            val fail = group.count { it.outcome == RunOutcome.FAILED }
            val samples = pass + fail
            // A key needs at least minFlipSamples decided runs and at least one of each outcome to
            // count as flipping.
            if (samples < minFlipSamples || pass == 0 || fail == 0) return@mapNotNull null
            // 2 passes and 4 fails give 2*2/6, about 0.667, so the rate is 67. An even split gives
            // 100.
            val rate = ((2.0 * min(pass, fail) / samples) * 100.0).roundToInt()
            // The newest run of the group supplies the device and branch that are reported.
            val rep = group.maxByOrNull { it.timestamp } ?: return@mapNotNull null
            FlipTrend(
                key = rep.key,
                deviceName = rep.deviceName,
                branch = rep.gitBranch,
                samples = samples,
                pass = pass,
                fail = fail,
                rate = rate
            )
        }
        // Picks the key with the most samples and breaks ties by the higher rate. Returns null
        // when no key qualifies.
        return candidates.maxWithOrNull(compareBy({ it.samples }, { it.rate }))
    }

    private fun passRatePercent(list: List<RunRecord>): Int {
        if (list.isEmpty()) return 0
        val passCount = list.count { it.outcome == RunOutcome.PASSED }
        return ((passCount * 100.0) / list.size).roundToInt()
    }

    private fun averageDurationMs(list: List<RunRecord>): Long {
        if (list.isEmpty()) return 0L
        return list.map { it.durationMs }.average().toLong()
    }
}
