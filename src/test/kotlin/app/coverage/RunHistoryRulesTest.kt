/*
 * Checks the run history rules: the verdict for a sequence of passes and fails, the sentence that
 * explains it, and how runs sharing a commit are merged. The history helper turns a letter pattern
 * into entries 1000 ms apart, with an optional commit letter per run. The last test compares the
 * merged runs with a summary of the same raw runs.
 */
package app.coverage

import app.coverage.RunOutcome.FAILED
import app.coverage.RunOutcome.PASSED
import app.coverage.RunStatus.BROKEN
import app.coverage.RunStatus.FAILING
import app.coverage.RunStatus.FIXED
import app.coverage.RunStatus.FLAKY
import app.coverage.RunStatus.NEW_FAILURE
import app.coverage.RunStatus.NO_RUNS
import app.coverage.RunStatus.PASSING
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RunHistoryRulesTest {
    /** One entry per letter, oldest first: P passed, F failed; [commits] gives each run's commit letter. */
    private fun history(pattern: String, commits: String? = null) = pattern.mapIndexed { i, c ->
        RunHistoryEntry(i * 1000L, 10, c == 'P', null, null, commits?.get(i)?.toString(), null)
    }

    private fun verdict(runs: List<RunHistoryEntry>) = RunAnalyzer.summarize(runs).verdict

    @Test
    fun `the verdict follows the runs in time order`() {
        // In these cases one trailing fail after passes is a new failure and two are broken, while
        // after alternating runs two fails still read flaky and three read broken.
        mapOf("" to NO_RUNS, "PP" to PASSING, "FF" to FAILING, "PPFF" to BROKEN, "PFPFFF" to BROKEN,
            "PPF" to NEW_FAILURE, "FFP" to FIXED, "PFPF" to FLAKY, "PFPFF" to FLAKY)
            .forEach { (pattern, expected) -> assertEquals(expected, verdict(history(pattern)), pattern) }
        // Fed newest first, the same runs still read broken, so the verdict follows the
        // timestamps, not the list order.
        assertEquals(BROKEN, verdict(history("PPFF").reversed()))
    }

    @Test
    fun `the sentence names the last pass, the failing start and their commits`() {
        val fmt = { ms: Long -> "t$ms" }
        // PPFF with commits aabb: passes at 0 and 1000 on a, fails at 2000 and 3000 on b.
        assertEquals("broken: failing since t2000 (b), 2 runs in a row after the last pass t1000 (a); the commit changed since the last pass",
            RunAnalyzer.describe(RunAnalyzer.summarize(history("PPFF", "aabb")), fmt))
        assertEquals("new failure: the latest run failed after passing (last pass t0 (a)); same commit as the last pass, so no code change: suspect the app build, device, data or backend; rerun to tell flaky from broken",
            RunAnalyzer.describe(RunAnalyzer.summarize(history("PF", "aa")), fmt))
        // PFPF flips three times; commit a has a pass and a fail, and so does b.
        assertEquals("flaky: 3 switches between pass and fail in 4 runs; passed and failed on the same commit a, b; latest failing since t3000 (b)",
            RunAnalyzer.describe(RunAnalyzer.summarize(history("PFPF", "aabb")), fmt))
    }

    @Test
    fun `runs on one commit count once and fail if any failed, while the flakiest key reads every run`() {
        fun rec(outcome: RunOutcome, at: Long, commit: String?) =
            RunRecord(targetName = "c1", key = "c1", kind = TargetKind.CHAIN, timestamp = at, durationMs = 100, outcome = outcome, gitCommit = commit)
        val runs = listOf(rec(PASSED, 0, "a"), rec(PASSED, 50, null), rec(FAILED, 100, "a"), rec(PASSED, 300, "b"))
        val merged = RunDeduplicator.dedupeByCommit(runs)
        // Commit a's pass and fail merge into one failed run of 100 + 100 ms; the commitless run
        // stays alone.
        assertEquals(listOf(FAILED to 200L, PASSED to 100L, PASSED to 100L), merged.map { it.outcome to it.durationMs })
        val stats = RunHistoryAnalyzer().summarize(runs)
        // The counts follow the three merged runs: 2 of 3 passed, rounded to 67 percent.
        assertEquals(listOf(3, 2, 1, 67), listOf(stats.totalRuns, stats.passCount, stats.failCount, stats.globalPassRate))
        assertEquals(FlipTrend("c1", null, null, 4, 3, 1, 50), stats.flipTrend)
    }
}
