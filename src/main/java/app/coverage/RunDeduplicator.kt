package app.coverage

/**
 * Collapses runs that share a commit into one record.
 */
object RunDeduplicator {

    /**
     * Replaces each group of runs sharing a commit with one merged run, placed where the group's first run was;
     * runs without a commit are kept as they are.
     */
    fun dedupeByCommit(runs: List<RunRecord>): List<RunRecord> {
        // No run has a commit: nothing to dedupe.
        if (runs.none { it.gitCommit != null }) return runs
        // groupBy keeps input order within each group, so mergeRuns' first run is the commit's
        // first stored run.
        val byCommit = runs.filter { it.gitCommit != null }.groupBy { it.gitCommit!! }
        val emitted = HashSet<String>()
        val out = ArrayList<RunRecord>()
        for (run in runs) {
            val commit = run.gitCommit
            if (commit == null) {
                out += run // run without a commit — always kept
            } else if (emitted.add(commit)) {
                // getValue cannot miss here, since every non-null commit was grouped in byCommit.
                out += mergeRuns(byCommit.getValue(commit)) // first occurrence of this commit: emit one merged run
            }
            // else: a later duplicate of a commit already emitted — skip
        }
        // One entry per distinct commit plus every run without a commit.
        return out
    }

    /** Number of distinct commits among [runs]. */
    fun countCommits(runs: List<RunRecord>): Int =
        runs.mapNotNull { it.gitCommit }.toHashSet().size

    /**
     * Merges a commit's group of [runs] into a copy of its first run: the timestamp is the group's earliest start, the
     * duration spans to the latest finish, and any failing run marks the result failed.
     */
    private fun mergeRuns(runs: List<RunRecord>): RunRecord {
        val start = runs.minOf { it.timestamp }
        // E.g. runs at 1000 lasting 200 and at 1500 lasting 100: start 1000, end 1600, duration
        // 600, gaps included.
        val end = runs.maxOf { it.timestamp + it.durationMs }
        // Mixed outcomes with no failure fall back to the first run's outcome.
        val result = when {
            runs.any { it.outcome == RunOutcome.FAILED } -> RunOutcome.FAILED // any failing run marks the test case failed
            runs.all { it.outcome == RunOutcome.PASSED } -> RunOutcome.PASSED
            else -> runs.first().outcome
        }
        // Per-run fields are cleared on the merged record.
        return runs.first().copy(
            timestamp = start,
            durationMs = end - start,
            outcome = result,
            errorMessage = null,
            buildId = null,
        )
    }
}
