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
        val flaky = deduped.filter { it.outcome == RunOutcome.PASSED || it.outcome == RunOutcome.FAILED }
        if (flaky.isEmpty()) {
            return RunStats(totalRuns = deduped.size)
        }
        val passCount = flaky.count { it.outcome == RunOutcome.PASSED }
        val failCount = flaky.count { it.outcome == RunOutcome.FAILED }
        val globalRate = ((passCount * 100.0) / flaky.size).roundToInt()
        val avgDuration = flaky.map { it.durationMs }.average().toLong()
        // Compare the latest tailSize runs with the tailSize runs before them; with none before them, nothing changed.
        val ordered = flaky.sortedBy { it.timestamp }
        val tail1 = ordered.dropLast(tailSize).takeLast(tailSize)
        val tail2 = ordered.takeLast(tailSize)
        val rate1 = passRatePercent(tail1)
        val rate2 = passRatePercent(tail2)
        val flipsDelta = if (tail1.isEmpty()) 0 else rate2 - rate1
        val dur1 = averageDurationMs(tail1)
        val dur2 = averageDurationMs(tail2)
        val durationDelta = if (tail1.isEmpty()) 0L else dur2 - dur1
        val flipTrend = findFlipTrend(records)
        return RunStats(
            totalRuns = deduped.size,
            passCount = passCount,
            failCount = failCount,
            globalPassRate = globalRate,
            avgDuration = avgDuration,
            flipsDelta = flipsDelta,
            durationDelta = durationDelta,
            flipTrend = flipTrend
        )
    }

    private fun findFlipTrend(records: List<RunRecord>): FlipTrend? {
        val flaky = records.filter { it.outcome == RunOutcome.PASSED || it.outcome == RunOutcome.FAILED }
        val byKey = flaky.groupBy { it.key }
        val candidates = byKey.mapNotNull { (_, group) ->
            val pass = group.count { it.outcome == RunOutcome.PASSED }
            val fail = group.count { it.outcome == RunOutcome.FAILED }
            val samples = pass + fail
            if (samples < minFlipSamples || pass == 0 || fail == 0) return@mapNotNull null
            val rate = ((2.0 * min(pass, fail) / samples) * 100.0).roundToInt()
            val rep = group.maxByOrNull { it.timestamp } ?: return@mapNotNull null
            FlipTrend(
                key = rep.key,
                method = rep.deviceName,
                branch = rep.gitBranch,
                samples = samples,
                pass = pass,
                fail = fail,
                rate = rate
            )
        }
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
