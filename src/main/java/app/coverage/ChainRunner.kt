/*
 * Each chain step follows a fixed sequence of calls. runScenario builds the slot and records the
 * start, retryScenario is called once per attempt and runs either a nested chain or the resolved
 * pipeline, and finishScenario folds the slot's logs, status and report path into the chain
 * snapshot and then clears the slot. skipScenario records a skip without creating a slot.
 * retryScenario and finishScenario return early when no slot is set, so calling them without a
 * preceding runScenario changes nothing.
 */
package app.coverage

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Runs chain slots and writes their run state (outcomes, logs, start times) to [RunStateStore].
 *
 * The only value held here is [currentSlot], the in-flight slot that carries the output log,
 * status and report path between runScenario, retryScenario and finishScenario within a single step.
 */
class ChainRunner internal constructor(
    private val chain: ChainEntry,
    private val stateStore: RunStateStore,
    private val executor: PipelineRunner,
    private val nestedChainRunner: NestedChainRunner,
    private val pipelineLookup: (String) -> Pipeline?,
    private val collector: SessionCollector,
    private val slotAction: suspend (String, Pipeline) -> Unit,
) : RegressionCommand<String> {

    /**
     * Holds one step at a time: runScenario replaces it and finishScenario sets it back to null as
     * its last step.
     */
    private var currentSlot: SlotState? = null

    /**
     * Logs accumulate across attempts because retryScenario appends to them. Status and reportPath
     * are reassigned by each attempt.
     */
    private class SlotState(
        val name: String,
        val launch: ChainSlotLaunch?,
        val isContinuation: Boolean,
        val session: PipelineRunner.SlotSession,
    ) {
        val logs = mutableListOf<String>()
        var reportPath: String? = null
        var status: RunOutcome? = null
        var error: String? = null
    }

    /**
     * The step is recorded with a ⊘-prefixed marker and marked skipped under the top-level path
     * for stepIndex, since the parent path is null.
     */
    override suspend fun skipScenario(stepIndex: Int, name: String, markup: Markup) {
        currentCoroutineContext().ensureActive()
        val stepKey = buildLabel(stepIndex, name)
        RunStateUtils.recordStepSkipped(stateStore, stepKey, "⊘ ${markup.text}")
        collector.markSkipped(ChainExpander.joinPath(null, stepIndex))
    }

    override suspend fun runScenario(stepIndex: Int, name: String, isContinuation: Boolean, maxAttempts: Int) {
        currentCoroutineContext().ensureActive()
        val stepKey      = buildLabel(stepIndex, name)
        val binding      = chain.bindingFor(stepIndex, name)
        // Nested references carry the chain:: prefix, so no pipeline lookup or launch is built for
        // them. For a plain name that the lookup cannot find, launch stays null, and retryScenario
        // later reports it as a missing reference.
        val nestedRef    = if (ChainRefs.isChainRef(name)) name else null
        val nestedTarget = nestedRef?.removePrefix("chain::")
        val launch       = when (nestedTarget) {
            null -> pipelineLookup(name)?.let { ChainSlotLaunch.create(it, binding, isContinuation, chain.argumentSpecs) }
            else -> null
        }
        // attach() opens a session that is kept for every attempt; later attempts reattach it
        // instead of opening a new one.
        val slot = SlotState(stepKey, launch, isContinuation, executor.attach())
        currentSlot = slot
        // Only plain pipeline steps are marked started here; a nested chain receives a CaseBinding
        // on the same path in retryScenario instead.
        if (nestedTarget == null) collector.markStarted(ChainExpander.joinPath(null, stepIndex), name)
        RunStateUtils.recordStepStarted(stateStore, stepIndex, stepKey, System.currentTimeMillis(), nestedTarget)
    }

    /**
     * Returns true when the attempt succeeds. Attempts after the first log a banner such as "Retry
     * 2/3" and reattach the session before running.
     */
    override suspend fun retryScenario(stepIndex: Int, name: String, attempt: Int, maxAttempts: Int): Boolean {
        currentCoroutineContext().ensureActive()
        val slot = currentSlot ?: return false
        if (attempt > 1) {
            appendLog(slot, "── ⟳ Retry $attempt/$maxAttempts: ${resolveScenarioName(name)} ──")
            executor.reattach(slot.session)
        }
        // Any nested result other than FAILED counts as success here. A nested run that returns no
        // report path keeps the one from an earlier attempt.
        if (ChainRefs.isChainRef(name)) {
            val result = nestedChainRunner.runNestedChain(
                chainName     = name.removePrefix("chain::"),
                visited       = setOf(chain.id),
                soft          = slot.isContinuation,
                args          = chain.argumentSpecs,
                binding       = CaseBinding(collector, ChainExpander.joinPath(null, stepIndex)),
            )
            slot.logs.addAll(result.logs)
            slot.reportPath = result.reportPath ?: slot.reportPath
            slot.status = result.state
            return result.state != RunOutcome.FAILED
        } else {
            // A null launch means the lookup in runScenario failed, so the attempt fails without
            // running anything.
            val attemptResult = slot.launch ?: run {
                slot.logs.add("✕ Missing scenario reference \"$name\"")
                slot.error = "Missing scenario reference \"$name\""
                return false
            }
            val attemptRun = executor.runAttempt(attemptResult)
            slot.logs.addAll(attemptRun.rawLogs)
            slot.error = attemptRun.error
            slot.status = if (attemptRun.exitCode == 0) RunOutcome.PASSED else RunOutcome.FAILED
            // A report path is parsed from the raw logs only when the exit code is nonzero, so a
            // passing attempt clears a path left by an earlier failure.
            slot.reportPath = if (attemptRun.exitCode != 0) ReportPaths.pathFrom(attemptRun.rawLogs) else null
            return attemptRun.exitCode == 0
        }
    }

    /**
     * Uses a cancellable delay, so cancelling the coroutine ends the wait early.
     */
    suspend fun pauseFor(millis: Long) = delay(millis)

    override suspend fun finishScenario(stepIndex: Int, name: String, result: AttemptResult) {
        currentCoroutineContext().ensureActive()
        val slot = currentSlot ?: return
        if (!ChainRefs.isChainRef(name))
            collector.markFinished(ChainExpander.joinPath(null, stepIndex), result, slot.error)
        // The step counts as passed only when result.status is PASSED. slotAction later runs only
        // in that case, and only for plain pipeline steps with a launch.
        val allPassed = result.status == AttemptStatus.PASSED
        val endMs    = System.currentTimeMillis()
        val outcome  = chainOutcome(allPassed, slot)
        val summary  = stepSummary(slot, allPassed, result, endMs)
        val entry    = ChainSlotOutcome(outcome, endMs, slot.logs + listOfNotNull(summary), slot.reportPath)
        stateStore.updateChain { prev -> applyOutcome(slot, entry, allPassed, name, prev) }
        slot.launch?.pipeline?.let { p -> if (allPassed) slotAction(slot.name, p) }
        currentSlot = null
    }

    private fun buildLabel(stepIndex: Int, name: String) = StepKeyFactory.stepKey(stepIndex, name)

    /**
     * A passed result yields PASSED only if the slot's last status was also PASSED. For example, a
     * nested chain that ended INCOMPLETE makes the step INCOMPLETE.
     */
    private fun chainOutcome(allPassed: Boolean, slot: SlotState): RunOutcome = when {
        !allPassed                          -> RunOutcome.FAILED
        slot.status == RunOutcome.PASSED    -> RunOutcome.PASSED
        else                                -> RunOutcome.INCOMPLETE
    }

    /**
     * Returns null for nested references and missing launches, so those steps get no summary line.
     */
    private fun stepSummary(slot: SlotState, allPassed: Boolean, result: AttemptResult, now: Long): String? {
        val launch = slot.launch ?: return null
        // The duration uses the start time stored under the slot key, falling back to now (0s).
        // Integer division truncates, so 2,999 ms becomes 2s.
        val startMs = stateStore.chain.value?.startTimes?.get(slot.name) ?: now
        val sec = ((now - startMs) / 1000L)
        return if (allPassed) {
            "✅  Scenario \"${launch.pipeline.name}\" passed in ${sec}s" +
                if (result.attemptNumber > 1) " on attempt ${result.attemptNumber}" else ""
        } else {
            "✕  Scenario \"${launch.pipeline.name}\" failed after ${sec}s" +
                if (result.attemptNumber > 1) " (attempts: ${result.attemptNumber})" else ""
        }
    }

    /**
     * Prefers the launched pipeline's name and otherwise uses the reference with chain:: stripped.
     */
    private fun resolveScenarioName(name: String) =
        currentSlot?.launch?.pipeline?.name ?: name.removePrefix("chain::")

    /**
     * The line is written both to the slot and, immediately, to the step's logs in the run state,
     * so a retry banner shows before finishScenario runs.
     */
    private fun appendLog(slot: SlotState, line: String) {
        slot.logs.add(line)
        stateStore.updateChain { prev ->
            val current = prev.stepLogs[slot.name].orEmpty()
            prev.copy(stepLogs = prev.stepLogs + (slot.name to BoundedLog.appendCapped(current, line)))
        }
    }

    /**
     * Merges slot completion data into the chain snapshot; for nested chain references the
     * chain is also removed from the pending set. Used inside the [finishScenario] lambda.
     */
    private fun applyOutcome(
        slot: SlotState,
        outcome: ChainSlotOutcome,
        allPassed: Boolean,
        name: String,
        prev: ChainState,
    ): ChainState {
        // The last argument is true for every failed step and for every nested reference, whether
        // it passed or not.
        val withResult = RunStateUtils.withStepResult(prev, slot.name, outcome, !allPassed || ChainRefs.isChainRef(name))
        return when {
            !ChainRefs.isChainRef(name) -> withResult
            else -> withResult.copy(pendingChains = prev.pendingChains - name.removePrefix("chain::"))
        }
    }

    /** Options of a chain run: the coverage session its units register with, if any. */
    class RunOptions(private val coverage: CoverageStream? = null) {
        fun coverage(): CoverageStream? = coverage
    }

    companion object {
        /**
         * Resolves each (kind, id) selection against [project] without a device platform;
         * unknown targets are dropped, order is kept.
         */
        fun resolve(
            project: DeviceSource,
            selections: List<Pair<DeviceKey, String>>,
            options: RunOptions,
        ): List<ArtifactRef> {
            // The resolver's three callbacks are constants: two return null and the last returns
            // its steps argument unchanged.
            val resolver = DependencyResolver(project, { null }, { _, _ -> null }, { steps, _, _, _ -> steps })
            return selections.mapNotNull { (kind, name) -> resolver.resolve(kind, name) }
        }
    }
}
