package app.coverage

/** Reads the stored coverage of past runs. */
internal object RunHistoryReader {
    /**
     * [runs], each with its coverage parsed from [storage] under [config];
     * a run without a coverage key, or whose coverage can't be read, stays
     * as it is.
     */
    fun readRuns(runs: List<PastRun>, storage: ExecutionDriver, config: Config): List<PastRun> =
        runs.map { run ->
            run.coverageKey
                ?.let { CoverageParser.parse(storage, it, config) }
                ?.let { run.copy(coverage = it) }
                ?: run
        }
}
