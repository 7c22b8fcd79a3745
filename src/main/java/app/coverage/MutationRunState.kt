package app.coverage

/**
 * The state of a mutation run, folded from the runner's events by [applyEvent].
 * It carries only data; it builds nothing for display itself.
 */
data class MutationRunState(
    val runKey: String,
    val flowName: String,
    val deviceLabel: String,
    val startedAtMs: Long,
    val phase: RunPhase = RunPhase.PREPARING,
    val total: Int = 0,
    val caught: Int = 0,
    val survived: Int = 0,
    val inconclusive: Int = 0,
    val current: Running? = null,
    /** When [current] started, for the currently-running operation card. */
    val currentStartedAtMs: Long? = null,
    /** Baseline step progress, driven by the runner's progress events. */
    val baselineStep: Int = 0,
    val baselineSteps: Int = 0,
    /** Completed breaks, newest first. */
    val finished: List<FinishedBreak> = emptyList(),
    /** The per-assertion reports, one [CheckItem] per check event. */
    val reports: List<CheckItem> = emptyList(),
    /** The per-scenario reports, one [Section] per scenario event. */
    val scenarioReports: List<Section> = emptyList(),
    val error: String? = null,
    val endedAtMs: Long? = null,
    /** The id of the run's target. */
    val targetId: String = "",
    /** What the run's target is; anything but UNIT makes the run [isTargeted]. */
    val kind: MutationTargetKind = MutationTargetKind.UNIT,
    /** Located sources of the run's parts, by key. */
    val unitSources: Map<String, FixSuggestion> = emptyMap(),
    /** Whether the run only measures coverage. */
    val coverageOnly: Boolean = false,
    /** The run keys of the run's parts; their order sorts [unitKeys]. */
    val partKeys: List<String> = emptyList(),
    /** The per-device lanes of the run. */
    val lanes: List<DeviceLane> = emptyList(),
) {
    /** Total completed breaks; pure view of [finished]. */
    val finishedCount: Int get() = finished.size
    /** Whether the run is still in progress. */
    val isRunning: Boolean
        get() = phase in setOf(RunPhase.PREPARING, RunPhase.BASELINE, RunPhase.BREAKING, RunPhase.CANCELLING)

    /**
     * An ETA for the remaining breaks: the mean duration of a finished break
     * times how many remain, spread across the lanes. Null until a break has
     * finished or while the total is zero.
     */
    val estimatedRemainingMs: Long?
        get() {
            // An empty finished list would divide by zero below.
            if (finished.isEmpty() || total == 0) return null
            // Integer division, so the mean truncates toward zero.
            val avg = finished.sumOf { it.durationMs } / finished.size
            // A unit view has no lanes, so the divisor is held at one. E.g. durations 3000 and
            // 4500 give avg 3750; total 10, lanes 2 gives 3750 × 8 / 2 = 15000.
            return avg * (total - finishedCount) / lanes.size.coerceAtLeast(1)
        }

    /** True when [kind] is anything but UNIT. */
    val isTargeted: Boolean get() = kind != MutationTargetKind.UNIT

    /** The only scenario report, or null when there are none or several. */
    val singleScenarioReport: Section? get() = scenarioReports.singleOrNull()

    /**
     * The keys of the run's units: the union of the per-assertion reports' and
     * per-scenario reports' keys, deduped and ordered by the index of their run
     * key in `partKeys`; an unknown key sorts last.
     */
    fun unitKeys(): List<PlatformPart> =
        (reports.map { it.key } + scenarioReports.map { it.negative })
            .distinct()
            .sortedBy { partKeys.indexOf(runKeyFor(it)).let { i -> if (i < 0) Int.MAX_VALUE else i } }

    /** The run key for [key]: the part key joined from [runKey] and its handle,
     *  or the run key itself when [key] is null or no part key matches. */
    fun runKeyFor(key: PlatformPart?): String =
        key?.let { k -> partKeys.firstOrNull { it == DeployRunner.joinName(runKey, k.handle) } } ?: runKey

    /**
     * A per-unit view: the reports and counts for ONLY [key]'s part, its run key
     * retyped to that part's run key, its device label to the unit, and its part
     * keys and lanes dropped. The counts are summed from the unit's reports.
     */
    fun forUnit(key: PlatformPart?): MutationRunState {
        // A null key selects the reports whose key is null.
        val unitReports = reports.filter { it.key == key }
        val unitKey = runKeyFor(key)
        // E.g. name "Login" with scope ["a", "b"] gives "Login · a, b"; a null key keeps the run's
        // label.
        val unitLabel = key?.let { it.name + " · " + it.scope.joinToString(", ") } ?: deviceLabel
        val unitScenarios = scenarioReports.filter { it.negative == key }
        return copy(
            runKey = unitKey,
            deviceLabel = unitLabel,
            caught = unitReports.sumOf { it.counts.critical },
            survived = unitReports.sumOf { it.counts.high },
            inconclusive = unitReports.sumOf { it.counts.medium },
            reports = unitReports,
            scenarioReports = unitScenarios,
            // A unit view carries no part keys or lanes.
            partKeys = emptyList(),
            lanes = emptyList(),
        )
    }

    /**
     * Settles the lanes of [serials]: each is marked ended with no current
     * operation. When [refresh] is set and the run isn't cancelling, the breaks
     * those lanes planned but never marked are deducted from [total], and each
     * such lane's plan is cut to what it marked.
     */
    fun settleLanes(serials: List<String>, refresh: Boolean): MutationRunState {
        // Serials with no matching lane add nothing.
        val carried = lanes.filter { it.serial in serials }
        // A lane that marked more than it planned cannot raise the total. E.g. planned 5 and 4
        // with 3 and 4 marks loses 2, so a total of 20 becomes 18.
        val lost = (carried.sumOf { it.planned } - carried.sumOf { it.marks.size }).coerceAtLeast(0)
        // A cancelling run keeps its total, so unrun breaks still count against it.
        val deducted = if (refresh && phase != RunPhase.CANCELLING) lost else 0
        return copy(
            total = total - deducted,
            // Lanes outside [serials] are left as they are.
            lanes = lanes.map { lane ->
                if (lane.serial !in serials) {
                    lane
                } else {
                    // The plan is cut to the marks only when something was deducted, so a settled
                    // lane's plan never exceeds its marks.
                    lane.copy(
                        current = null,
                        planned = if (deducted > 0) lane.marks.size else lane.planned,
                        ended = true,
                    )
                }
            },
        )
    }

    /** Reducer: fold one run event into the state. `now` stamps the
     *  current-operation start and the per-break duration. An event carrying
     *  the serial of a known lane first advances that lane; every event then
     *  reduces on the aggregate. */
    fun applyEvent(event: Event, now: Long): MutationRunState {
        // Only events from a known lane touch the lanes.
        val serial = event.serial ?: return applyNonStepEvent(event, now)
        // An event whose serial matches no lane leaves the lanes untouched and reduces only the
        // aggregate.
        val lane = lanes.firstOrNull { it.serial == serial } ?: return applyNonStepEvent(event, now)
        // The lane reduces the same event first; the aggregate reduction follows on the updated
        // lane list.
        val next = lane.advance(event, now)
        // A failure is timed from the lane's own operation start.
        val focusStart = if (event is Event.Failure) lane.currentStartedAtMs else currentStartedAtMs
        // Copy before reducing: recordFailure reads currentStartedAtMs from this copy, so a
        // failure's duration uses the lane's start, taken before advance replaced the lane.
        return copy(
            lanes = lanes.map { if (it.serial == serial) next else it },
            currentStartedAtMs = focusStart,
        ).applyNonStepEvent(event, now)
    }

    /** Reduces [event] on the aggregate state the screen reads directly. */
    private fun applyNonStepEvent(event: Event, now: Long): MutationRunState = when (event) {
        is Event.Baseline -> {
            // A baseline event arriving mid-break leaves the state as it is.
            if (phase == RunPhase.BREAKING) {
                this
            } else {
                // resolvePhase keeps a CANCELLING run from being pulled back into BASELINE.
                copy(
                    phase = resolvePhase(RunPhase.BASELINE),
                    current = Running("Baseline run"),
                    currentStartedAtMs = now,
                )
            }
        }
        is Event.Step -> copy(
            current = Running("Baseline run", "step ${event.step} of ${event.total} · ${event.name}"),
            baselineStep = event.step,
            baselineSteps = event.total,
        )
        is Event.Planned -> copy(
            phase = resolvePhase(RunPhase.BREAKING),
            total = total + event.count,
        )
        is Event.Start -> copy(
            current = Running(event.info.kind, event.target),
            currentStartedAtMs = now,
        )
        is Event.Scenario -> copy(
            current = null,
            scenarioReports = scenarioReports + event.section,
        )
        is Event.Check -> {
            // A targeted run keeps each item's own flow name; any other run
            // stamps the item with the run's flow name.
            val item = if (isTargeted) event.item else event.item.copy(name = flowName)
            copy(
                current = null,
                reports = reports + item,
            )
        }
        is Event.Failure -> recordFailure(event, now)
    }

    /** Keeps CANCELLING once set; otherwise moves to [newPhase]. */
    private fun resolvePhase(newPhase: RunPhase): RunPhase =
        if (phase == RunPhase.CANCELLING) phase else newPhase

    /**
     * Record a failure attempt: derive its detail line, roll the tallies, and
     * prepend a finished break. The duration is the time elapsed since
     * [currentStartedAtMs], or zero when that is unset.
     */
    private fun recordFailure(event: Event.Failure, now: Long): MutationRunState {
        val record = event.record
        // Exhaustive over Diagnostic, so a new outcome will not compile until it gets a detail
        // line.
        val outcome = when (record.outcome) {
            // The catching place is preferred; without it the failed step is named, or "?" when
            // unknown.
            Diagnostic.CAUGHT -> record.info.caughtIn?.let { "caught in $it" }
                ?: "step ${record.info.step ?: "?"} failed"
            Diagnostic.SURVIVED -> "flow still passed"
            Diagnostic.INCONCLUSIVE -> BreakDescriber.describe(record.info)
        }
        // E.g. started at 1000 and now 4200 gives 3200; an unset start gives 0.
        val durationMs = now - (currentStartedAtMs ?: now)
        // Exactly one tally rises per failure, and the new break is prepended to keep finished
        // newest first.
        return copy(
            caught = caught + if (record.outcome == Diagnostic.CAUGHT) 1 else 0,
            survived = survived + if (record.outcome == Diagnostic.SURVIVED) 1 else 0,
            inconclusive = inconclusive + if (record.outcome == Diagnostic.INCONCLUSIVE) 1 else 0,
            finished = listOf(
                FinishedBreak(
                    operator = record.mutation.info.kind,
                    target = event.target,
                    outcome = record.outcome,
                    detail = outcome,
                    durationMs = durationMs,
                ),
            ) + finished,
        )
    }

    /**
     * isRunning covers the first four; DONE, CANCELLED and FAILED are terminal.
     */
    enum class RunPhase { PREPARING, BASELINE, BREAKING, CANCELLING, DONE, CANCELLED, FAILED }

    /**
     * Target is null for the baseline run.
     */
    data class Running(val kind: String, val target: String? = null)

    /** A completed break, projected from the failure that produced it. */
    data class FinishedBreak(
        val operator: String,
        val target: String,
        val outcome: Diagnostic,
        val detail: String,
        val durationMs: Long,
    )

    companion object
}
