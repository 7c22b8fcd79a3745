package app.coverage

/**
 * Mapping between a live [MutationRunState] and the [CheckReport] saved for
 * it, and back from a saved report and its files to a finished state.
 */
object ReportMapper {

    /**
     * Shown when the check recorded more platforms than its files on disk
     * still report.
     */
    private const val FLOW_FILE_BROKEN =
        "One platform's report of this check is no longer on disk."

    /**
     * The report a finished [state] is saved as, or null while the state has
     * not ended as done, cancelled or failed.
     */
    fun toReport(state: MutationRunState): CheckReport? {
        val end = when (state.phase) {
            MutationRunState.RunPhase.DONE -> MutationCheckEnd.DONE
            MutationRunState.RunPhase.CANCELLED -> MutationCheckEnd.STOPPED
            MutationRunState.RunPhase.FAILED -> MutationCheckEnd.FAILED
            else -> return null
        }
        val finished = state.reports.map { CountedItem(it.name, it.counts) }
        // Per-platform breakouts are kept only when more than one platform ran.
        val single = state.unitKeys().filterNotNull()
            .takeIf { it.size > 1 }.orEmpty()
        val multi = single
            .map { PlatformStrength(it.name, leafCounts(state.forUnit(it)), it.scope) }
        // With no per-platform breakouts, the counts come from the state itself. Otherwise they
        // are the sum of the platform scores.
        val platforms = if (multi.isEmpty()) {
            leafCounts(state)
        } else {
            // A platform with no score is left out of the sum. When no platform has a score the
            // result is null, not zero.
            sumCounts(multi.mapNotNull { it.score })
        }
        // The first error found: the state's own, then a platform result's,
        // then a check's.
        val error = state.error
            ?: state.scenarioReports.firstNotNullOfOrNull { it.error }
            ?: state.reports.firstNotNullOfOrNull { it.error }
        // The elapsed time is 0 while the state has no end time. The finished items are saved only
        // for a targeted state.
        return CheckReport(
            state.deviceLabel,
            state.flowName,
            state.kind,
            state.runKey,
            state.startedAtMs,
            (state.endedAtMs ?: state.startedAtMs) - state.startedAtMs,
            state.targetId,
            end,
            platforms,
            if (state.isTargeted) finished else emptyList(),
            state.total,
            error,
            state.unitSources,
            state.partKeys,
            multi,
        )
    }

    /** The counts of one state: its host result's when that has no error,
     *  else the sum of its checks' counts. */
    private fun leafCounts(state: MutationRunState): IssueCounts? {
        // A host result that carries an error is ignored. The checks are summed instead, giving
        // null when there are none.
        state.singleScenarioReport?.takeIf { it.error == null }?.counts?.let { return it }
        return sumTallies(state.reports.map { CountedItem(it.name, it.counts) })
    }

    /**
     * Reads the files of [report] through [read]: the run's own key when the
     * report lists no files, else every listed file merged into one. Null
     * when none of them could be read.
     */
    fun readFiles(report: CheckReport, read: (String) -> ReportFile?): ReportFile? {
        // An empty key list means the run was saved under its own key alone. This may still return
        // null.
        if (report.reportKeys.isEmpty()) {
            return read(report.runKey)
        }
        // Files that cannot be read are skipped, so the merge can be partial. toState detects that
        // by counting platforms.
        val files = report.reportKeys.mapNotNull(read)
        if (files.isEmpty()) return null
        return ReportFile(
            checks = files.flatMap { it.checks },
            platformResults = files.flatMap { it.platformResults },
        )
    }

    /**
     * The finished state a saved [report] opens as, filled from its [file]
     * when that is still on disk.
     */
    fun toState(report: CheckReport, file: ReportFile?): MutationRunState {
        // Only the outcome of each result survives the round trip. The other fields of each
        // finished item are left empty or zero.
        val items = file?.checks.orEmpty().flatMap { check -> check.results.map { it.outcome } }
        val phase = when (report.end) {
            MutationCheckEnd.DONE -> MutationRunState.RunPhase.DONE
            MutationCheckEnd.STOPPED -> MutationRunState.RunPhase.CANCELLED
            MutationCheckEnd.FAILED -> MutationRunState.RunPhase.FAILED
        }
        // A unit check's results take the flow's name.
        val checks = file?.checks?.map {
            if (report.kind == MutationTargetKind.UNIT) it.copy(name = report.flowName) else it
        }.orEmpty()
        // A missing file wins over a partial one. Either replaces the saved error.
        val message = when {
            file == null -> "The full report of this check is no longer on disk."
            // For example, three recorded platforms against two distinct keys in the file means a
            // part is gone.
            report.platforms.size > platformCount(file) -> FLOW_FILE_BROKEN
            else -> report.error
        }
        // Counts absent from the report open as 0. The end time is rebuilt from the start plus the
        // elapsed time.
        return MutationRunState(
            report.runKey,
            report.flowName,
            report.label,
            report.startedAtMs,
            phase,
            report.totalCount,
            report.counts?.critical ?: 0,
            report.counts?.high ?: 0,
            report.counts?.medium ?: 0,
            finished = items.map { MutationRunState.FinishedBreak("", "", it, "", 0L) },
            reports = checks,
            scenarioReports = file?.platformResults.orEmpty(),
            error = message,
            endedAtMs = report.startedAtMs + report.elapsedMs,
            targetId = report.targetId,
            kind = report.kind,
            unitSources = report.sourcesByKey,
            partKeys = report.reportKeys,
        )
    }

    /**
     * A finished, coverage-only state for a timed run and its file; a file
     * with a single check names that check after the flow.
     */
    fun runFromTiming(
        runKey: String,
        flowName: String,
        entry: PastRun,
        file: ReportFile,
    ): MutationRunState = MutationRunState(
        runKey,
        flowName,
        entry.device ?: "",
        entry.startedAtMs,
        MutationRunState.RunPhase.DONE,
        reports = file.checks.map {
            // The rename happens only when the file holds exactly one check. Several checks keep
            // their own names.
            if (file.checks.size == 1) {
                it.copy(name = flowName)
            } else {
                it
            }
        },
        endedAtMs = entry.startedAtMs + entry.durationMs,
        coverageOnly = true,
    )

    /** The counts of [items] summed, or null when there are none. */
    private fun sumTallies(items: List<CountedItem>): IssueCounts? =
        if (items.isEmpty()) {
            null
        } else {
            IssueCounts(
                items.sumOf { it.count.critical },
                items.sumOf { it.count.high },
                items.sumOf { it.count.medium },
                items.sumOf { it.count.low },
                items.sumOf { it.count.info },
            )
        }

    /** [counts] summed, or null when there are none. */
    private fun sumCounts(counts: List<IssueCounts>): IssueCounts? =
        if (counts.isEmpty()) {
            null
        } else {
            IssueCounts(
                counts.sumOf { it.critical },
                counts.sumOf { it.high },
                counts.sumOf { it.medium },
                counts.sumOf { it.low },
                counts.sumOf { it.info },
            )
        }

    /** How many distinct platforms the checks and platform results of [file] name. */
    private fun platformCount(file: ReportFile): Int =
        (file.checks.mapNotNull { it.key } + file.platformResults.mapNotNull { it.negative })
            .distinct().size
}
