package app.coverage

/**
 * Pass-rate and flakiness logic for a test's run history ([RunHistoryEntry] → [RunHistoryTrend]/[RunStatus]).
 * Pure functions; runs are analysed oldest → newest.
 */
object RunAnalyzer {

    /** Sorts by [RunHistoryEntry.timestamp] only (not data-class equality). */
    private class ByTimestamp : Comparator<RunHistoryEntry> { override fun compare(a: RunHistoryEntry, b: RunHistoryEntry) = compareValues(a.timestamp, b.timestamp) }

    /**
     * Analyse [runs] (as stored, any order; sorted internally by [RunHistoryEntry.timestamp]).
     */
    fun summarize(runs: List<RunHistoryEntry>): RunHistoryTrend {
        // The sort is stable, so runs sharing a timestamp keep their stored order.
        val ordered = runs.sortedWith(ByTimestamp())
        if (ordered.isEmpty()) return RunHistoryTrend(0, 0, RunStatus.NO_RUNS)
        val passes = ordered.count { it.passed }
        // Counts adjacent pass/fail changes: pass, fail, pass gives 2.
        val flips = ordered.zipWithNext().count { (a, b) -> a.passed != b.passed }
        // Walking newest → older from the end: failStreak runs fail (0 when the last run passed), then the most recent passed run beyond them.
        val lastPassIdx = ordered.indexOfLast { it.passed }
        // lastPassIdx is -1 when nothing passed; getOrNull then yields null instead of throwing.
        val lastPass = ordered.getOrNull(lastPassIdx)
        // E.g. pass, pass, fail, fail: 4 - 1 - 1 = 2. With no pass it equals the run count.
        val failStreak = ordered.size - 1 - lastPassIdx
        // failStreak > 0 keeps lastPassIdx + 1 in range; with no pass this is the oldest run.
        val failingSince = if (failStreak > 0) ordered[lastPassIdx + 1] else null
        // Commits that have both a passing and a failing run.
        val mixedCommits = ordered.filter { it.gitCommit != null }.groupBy { it.gitCommit!! }
            .filterValues { runs -> runs.any { it.passed } && runs.any { !it.passed } }.keys.toList()
        // Order matters: past the first two branches the history holds both passes and fails, so
        // flips is at least 1.
        val status = when {
            passes == ordered.size -> RunStatus.PASSING
            passes == 0 -> RunStatus.FAILING
            failStreak >= 3 || (failStreak >= 2 && flips == 1) -> RunStatus.BROKEN      // failed ≥3 in a row, or ≥2 in a row after a single switch
            failStreak == 1 && flips == 1 -> RunStatus.NEW_FAILURE                      // just failed once after a clean run — can't tell flaky from broken yet
            // One flip with a passing tail means every failure came before every pass.
            failStreak == 0 && flips == 1 -> RunStatus.FIXED                            // passes now but earlier in the history failed
            else -> RunStatus.FLAKY                                                     // the history still flips back and forth
        }
        return RunHistoryTrend(ordered.size, passes, status, flips, lastPass, failingSince, mixedCommits, failStreak)
    }

    /**
     * One self-describing English sentence describing [t], naming the evidence behind the verdict. [fmt]
     * formats a run's epoch-ms for the two runs the sentence mentions by date (the last pass, and where it started failing).
     */
    fun describe(t: RunHistoryTrend, fmt: (Long) -> String): String {
        val since = t.failingSince?.let { " since ${formatRun(fmt, it)}" }.orEmpty()
        val lp = t.lastPass?.let { formatRun(fmt, it) }.orEmpty()
        val sameCommit = sameCommitNote(sameCommit(t))
        // No else branch: every RunStatus must be handled here.
        return when (t.verdict) {
            RunStatus.NO_RUNS -> "no runs recorded"
            RunStatus.PASSING -> "passing: all ${t.runs} runs passed"
            // Nothing passed, so failingSince is the oldest recorded run, hence "at least".
            RunStatus.FAILING -> "failing: no pass in the last ${t.runs} runs (failing at least$since)"
            // BROKEN implies a pass and a streak of two or more, so lp and since are both filled.
            RunStatus.BROKEN -> "broken: failing$since, ${t.failStreak} runs in a row after the last pass $lp$sameCommit"
            RunStatus.NEW_FAILURE -> "new failure: the latest run failed after passing (last pass $lp)$sameCommit; rerun to tell flaky from broken"
            RunStatus.FLAKY -> describeFlaky(t, since)
            RunStatus.FIXED -> "fixed: passing again; last run passed $lp"
        }
    }

    private fun describeFlaky(t: RunHistoryTrend, since: String): String = buildString {
        append("flaky: ${t.flips} switches between pass and fail in ${t.runs} runs")
        if (t.mixedCommits.isNotEmpty()) append("; passed and failed on the same commit ${t.mixedCommits.joinToString()}")
        // A flaky history whose latest run passed has no failingSince and skips this part.
        if (t.failingSince != null) append("; latest failing$since")
    }

    /** `true`/`false` when both the last pass and the start of the failing streak have a commit and they match/differ; `null` when a commit is missing. */
    fun sameCommit(t: RunHistoryTrend): Boolean? {
        val pass = t.lastPass?.gitCommit ?: return null
        val failing = t.failingSince?.gitCommit ?: return null
        return pass == failing
    }

    /** Suffix naming whether the last pass and the failure ran on the same commit. */
    private fun sameCommitNote(same: Boolean?): String = when (same) {
        true -> "; same commit as the last pass, so no code change: suspect the app build, device, data or backend"
        false -> "; the commit changed since the last pass"
        null -> ""
    }

    /**
     * A readable failure summary for this run: the first `❌` line of [stderrLines], else [message], collapsed to one
     * line (≤160 chars). Falls back to the trimmed [message] when the collapsed text is empty.
     */
    fun extractSummary(stderrLines: List<String>, message: String): String? {
        val raw = stderrLines.firstOrNull { '❌' in it }?.replace("❌", "") ?: message.takeIf { it.isNotBlank() } ?: return null
        val collapsed = raw.replace(Regex("\\s+"), " ").trim()
        // Reached when the matched line held only markers and whitespace; null if the message is
        // blank too.
        if (collapsed.isEmpty()) return message.trim().takeIf { it.isNotEmpty() }
        // 159 chars plus the ellipsis keeps the result at 160.
        return if (collapsed.length > 160) collapsed.take(159) + "…" else collapsed
    }

    private fun formatRun(fmt: (Long) -> String, run: RunHistoryEntry): String = fmt(run.timestamp) + (run.gitCommit?.let { " ($it)" } ?: "")
}
