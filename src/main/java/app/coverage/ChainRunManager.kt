/*
 * Runs one chain. The chain is expanded into cases and a session is built around them, then the
 * chain body runs inside the injected execute wrapper. In the finally block the finish time is
 * stamped, a run record is written and the scenario runner is cleared, unless the caller's
 * isCancelled reports a stop. A cancellation also schedules the chain again right away. Remote
 * accessibility scans for each slot add their results to the session and then to the chain state.
 * Slot refs are resolved against the workspace's current chains, flows and pipelines.
 */
package app.coverage

import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.device.DeviceManager
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/** Top-level orchestrator for a chain run and the accessibility scans of its slots. */
class ChainRunManager(
    private val workspace: DeviceSource,
    internal val stateStore: RunStateStore,
    internal val scenarioRunner: ScenarioRunner,
    private val accessibilityHook: AccessibilityRunHook,
    private val scheduler: RunScheduler,
    manager: DeviceManager,
    profileStore: ProfileStore,
    private val execute: suspend (key: String, ruleName: String?, content: suspend () -> Unit) -> Unit,
    private val eventBus: EventBus
) {

    private val runRecorder = DeviceStateSync(manager, profileStore, scheduler)
    private val caseResolver = CaseResolver(workspace)
    internal val pipelineRunner = PipelineRunner(stateStore, scenarioRunner, workspace)
    internal val nestedChainRunner = NestedChainRunner(
        workspace = workspace,
        resolver = PipelineRefResolver(this),
        stateStore = stateStore,
        executor = pipelineRunner
    )

    /**
     * Only marks the chain finished in the store; nothing here cancels a coroutine that is running
     * runChain.
     */
    fun stop() {
        stateStore.finishChain()
    }

    /**
     * Passes the current chain state and device snapshot through their normalizers once each.
     */
    fun observeState() {
        stateStore.updateChain { normalizeState(it) }
        stateStore.updateRun { normalizeEvent(it) }
    }

    suspend fun runChain(
        name: String,
        chain: ChainEntry,
        isCancelled: () -> Boolean,
        config: ScanConfig
    ) {
        // Nested chain refs are looked up by exact id in the current workspace chains; an unknown
        // ref yields null.
        val cases = ChainExpander.expand(chain) { ref -> findChain(ref) }
        val session = ChainRunSession(name, chain, config, cases, caseResolver)

        // These are set before execute so the chain body sees the session value and current run;
        // the finally block clears them again.
        eventBus.post(chain.progressEvent)
        scenarioRunner.setSessionValue(chain.analyticsKey, chain.analyticsValue)
        scenarioRunner.setCurrentRun(config)

        // Set only when a CancellationException arrives, so the finally block can tell a cancel
        // from a failure.
        var canceled = false

        try {
            execute(chain.runKey, null, ChainRunBlock(chain, this, session, name))
        } catch (error: CancellationException) {
            canceled = true
            // Rethrown so the cancellation still reaches the caller after the run is finalized.
            throw error
        } catch (error: Exception) {
            // A failed scan marks the chain finished; the error is not rethrown.
            if (!isCancelled()) {
                stateStore.updateChain { prepareState(it) }
            }
        } finally {
            // A cancellation still finalizes the run (history, scheduling).
            val shouldSchedule = canceled || !coroutineContext.isActive
            // Read once, so the skip of the record and the cleanup both follow the same answer.
            val stopped = isCancelled()

            // The inner finally makes sure scheduling and eventBus.finish run even if stamping or
            // reporting throws.
            try {
                if (!stopped) {
                    resetState()
                    reportResult(session, shouldSchedule)
                }
            } finally {
                if (!stopped) {
                    scenarioRunner.resetSession()
                    scenarioRunner.clearRun()
                }
                if (shouldSchedule) {
                    scheduler.scheduleNow(name, config.activationId)
                }
                eventBus.finish()
            }
        }
    }

    internal suspend fun scanRemote(session: ChainRunSession, key: String, pipeline: Pipeline) {
        // A null scan result leaves the session and chain state untouched.
        val result = accessibilityHook.runAccessibilityScan(key, pipeline.name, pipeline.id, session.sessionKey, session.config.device) ?: return
        session.results[key] = result
        // The whole session map is merged in each time; on a duplicate key the session's entry
        // replaces the one already in the state.
        stateStore.updateChain { mergeResults(session, it) }
    }

    private fun resetState() {
        // An existing finish time above 0 is kept; otherwise the current time is used. Both
        // running-step sets are emptied.
        stateStore.updateChain { stampState(it) }
    }

    private fun reportResult(session: ChainRunSession, scheduled: Boolean) {
        val name = session.name
        val entry = session.chain
        // With no chain state there is no record and no finishRun call.
        val state = stateStore.chain.value ?: return
        val outcome = state.outcome
        // Clamped so a bad clock gives 0, e.g. start 1500 and finish 1000 give 0 rather than -500.
        val duration = (state.chainFinishedAt - state.chainStartedAt).coerceAtLeast(0L)

        val failedLabel = if (outcome == RunOutcome.FAILED) resolveLabel(entry, state) else null

        val record = RunRecord(
            targetName = name,
            key = entry.name,
            kind = TargetKind.CHAIN,
            timestamp = state.chainStartedAt,
            durationMs = duration,
            outcome = outcome,
            accessibilityStats = entry.runKey,
            scanConfig = session.config.settings,
            failedElementLabel = failedLabel,
            switchedFromBackground = scheduler.isEnabled(name),
            triggerSource = session.config.trigger.label,
            elements = session.collector.collect(session.cases, session.startTime)
        )
        runRecorder.applyState(record)

        // A run that will be scheduled again is handed to scheduleNow in runChain instead.
        if (!scheduled) {
            scheduler.finishRun(name, outcome)
        }
    }

    private fun resolveLabel(entry: ChainEntry, state: ChainState): String? {
        // Returns the label of the first failed step in stepRefs order. The key includes the
        // index, so a ref that appears twice is checked once per position.
        for ((index, ref) in entry.stepRefs.withIndex()) {
            val stepKey = StepKeyFactory.stepKey(index, ref)
            val label: String
            if (state.stepOutcomes[stepKey] != RunOutcome.FAILED) {
                continue
            } else if (ChainRefs.isChainRef(ref)) {
                val chainEntry = workspace.chains.value
                    .firstOrNull { candidate -> candidate.id == ref.removePrefix("chain::") }
                // Unknown chain ids fall back to the bare id, e.g. "chain::abc" becomes "abc".
                label = chainEntry?.name ?: ref.removePrefix("chain::")
            } else {
                val pipeline = findPipeline(ref)
                label = pipeline?.name
                    ?: ref.removePrefix("flow::").removePrefix("inline::")
            }
            return label
        }
        return null
    }

    /**
     * Names a slot the same way resolveLabel does, but without checking any outcome.
     */
    internal fun slotName(ref: String): String {
        if (ChainRefs.isChainRef(ref)) {
            val entry = workspace.chains.value
                .firstOrNull { candidate -> candidate.id == ref.removePrefix("chain::") }
            entry?.name?.let { return it }
            return ref.removePrefix("chain::")
        }
        val pipeline = findPipeline(ref)
        pipeline?.name?.let { return it }
        return ref.removePrefix("flow::").removePrefix("inline::")
    }

    internal fun findPipeline(ref: String): Pipeline? {
        return ChainResolver.resolve(
            chainId = ref,
            flows = workspace.flows.value,
            pipelines = workspace.pipelines.value,
            scenarioResolver = { id -> findInlineStep(id) }
        )
    }

    private fun findChain(ref: String): ChainEntry? {
        return workspace.chains.value.firstOrNull { candidate -> candidate.id == ref }
    }

    private fun findInlineStep(ref: String): StepSpec? {
        // Takes the first chain that lists this ref among its steps and reads its scenario step
        // for the ref; it returns null if either is missing.
        val entry = workspace.chains.value.firstOrNull { candidate -> ref in candidate.stepRefs }
        return entry?.scenarioSteps?.get(ref)
    }

    private fun normalizeState(state: ChainState): ChainState = RunStateUtils.normalizeStatuses(state)

    private fun prepareState(state: ChainState): ChainState = RunStateUtils.finishRun(state)

    private fun normalizeEvent(snapshot: DeviceSnapshot): DeviceSnapshot = StatusNormalizer.normalize(snapshot)

    private fun stampState(state: ChainState): ChainState {
        return state.copy(
            chainFinishedAt = if (state.chainFinishedAt > 0) state.chainFinishedAt else System.currentTimeMillis(),
            runningSteps = emptySet(),
            remoteRunningSteps = emptySet()
        )
    }

    private fun mergeResults(session: ChainRunSession, state: ChainState): ChainState {
        return state.copy(
            results = state.results + session.results
        )
    }

    /** Per-run state built in [runChain]; [results] is filled in place. */
    internal class ChainRunSession(
        val name: String,
        val chain: ChainEntry,
        val config: ScanConfig,
        val cases: List<ChainCase>,
        resolver: CaseResolver
    ) {
        val startTime = System.currentTimeMillis()
        /**
         * Two sessions with the same name started in the same millisecond share this key.
         */
        val sessionKey = "${name}_$startTime"
        /**
         * Filled by scanRemote as each scan returns; it is read back when merging into the chain
         * state.
         */
        val results = mutableMapOf<String, AccessibilityScanResult>()
        /**
         * reportResult later collects elements from this collector using cases and startTime.
         */
        val collector = SessionCollector(resolver, config.device)
    }
}
