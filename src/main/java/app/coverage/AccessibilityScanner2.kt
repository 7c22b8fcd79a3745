package app.coverage

import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.ConnectedDevice
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/** Top-level orchestrator for an accessibility scan chain. */
class AccessibilityScanner2(
    private val scanState: DeviceSource,
    internal val stateStore: RunStateStore,
    internal val analytics: ScenarioRunner,
    private val remoteScanner: AccessibilityRunHook,
    private val historyRepository: RunScheduler,
    manager: DeviceManager,
    profileStore: ProfileStore,
    private val scanRunner: suspend (key: String, ruleName: String?, content: suspend () -> Unit) -> Unit,
    private val progressTracker: EventBus
) {

    private val reportSender = DeviceStateSync(manager, profileStore, historyRepository)
    private val resultCache = CaseResolver(scanState)
    internal val tracker = PipelineRunner(stateStore, analytics, scanState)
    internal val flowCoordinator = ChainRunner2(
        steps = scanState,
        resolver = PipelineRefResolver(this),
        stateStore = stateStore,
        executor = tracker
    )

    fun stop() {
        stateStore.finishChain()
    }

    fun observeState() {
        stateStore.updateChain { normalizeState(it) }
        stateStore.updateRun { normalizeEvent(it) }
    }

    suspend fun runScan(
        name: String,
        step: ChainEntry,
        isCancelled: () -> Boolean,
        config: ScanConfig
    ) {
        val action = ChainExpander.expand(step) { ref -> findStep(ref) }
        val session = ScanSession(name, step, config, action, resultCache)

        progressTracker.post(step.progressEvent)
        analytics.setSessionValue(step.analyticsKey, step.analyticsValue)
        analytics.setCurrentRun(config)

        var canceled = false

        try {
            scanRunner(step.runKey, null, ChainRunBlock(step, this, session, name))
        } catch (error: CancellationException) {
            canceled = true
            throw error
        } catch (error: Exception) {
            // A failed scan marks the chain finished; the error is not rethrown.
            if (!isCancelled()) {
                stateStore.updateChain { prepareState(it) }
            }
        } finally {
            // A cancellation still finalizes the run (history, scheduling).
            val shouldSchedule = canceled || !coroutineContext.isActive
            val stopped = isCancelled()

            try {
                if (!stopped) {
                    resetState()
                    reportResult(session, shouldSchedule)
                }
            } finally {
                if (!stopped) {
                    analytics.resetSession()
                    analytics.clearRun()
                }
                if (shouldSchedule) {
                    historyRepository.scheduleNow(name, config.scheduleSpec)
                }
                progressTracker.finish()
            }
        }
    }

    internal suspend fun scanRemote(session: ScanSession, key: String, pipeline: Pipeline) {
        val pipelineName = pipeline.name
        val pipelineId = pipeline.id
        val sessionKey = session.sessionKey
        val device: ConnectedDevice = session.config.device
        val result = remoteScanner.runAccessibilityScan(key, pipelineName, pipelineId, sessionKey, device) ?: return
        session.results[key] = result
        stateStore.updateChain { mergeResults(session, it) }
    }

    private fun resetState() {
        stateStore.updateChain { stampState(it) }
    }

    private fun reportResult(session: ScanSession, scheduled: Boolean) {
        val name = session.name
        val entry = session.step
        val state = stateStore.chain.value ?: return
        val outcome = state.outcome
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
            switchedFromBackground = historyRepository.isEnabled(name),
            triggerSource = session.config.trigger.label,
            elements = session.collector.collect(session.elements, session.startTime)
        )
        reportSender.applyState(record)

        if (!scheduled) {
            historyRepository.finishRun(name, outcome)
        }
    }

    private fun resolveLabel(entry: ChainEntry, state: ChainState): String? {
        for ((index, ref) in entry.stepRefs.withIndex()) {
            val stepKey = StepKeyFactory.stepKey(index, ref)
            val label: String
            if (state.stepOutcomes[stepKey] != RunOutcome.FAILED) {
                continue
            } else if (ChainRefs.isChainRef(ref)) {
                val chainEntry = scanState.chains.value
                    .firstOrNull { candidate -> candidate.id == ref.removePrefix("chain::") }
                label = chainEntry?.name ?: ref.removePrefix("chain::")
            } else {
                val pipeline = findChain(ref)
                label = pipeline?.name
                    ?: ref.removePrefix("flow::").removePrefix("inline::")
            }
            return label
        }
        return null
    }

    internal fun slotName(ref: String): String {
        if (ChainRefs.isChainRef(ref)) {
            val entry = scanState.chains.value
                .firstOrNull { candidate -> candidate.id == ref.removePrefix("chain::") }
            entry?.name?.let { return it }
            return ref.removePrefix("chain::")
        }
        val pipeline = findChain(ref)
        pipeline?.name?.let { return it }
        return ref.removePrefix("flow::").removePrefix("inline::")
    }

    internal fun findChain(ref: String): Pipeline? {
        return ChainResolver.resolve(
            chainId = ref,
            flows = scanState.flows.value,
            pipelines = scanState.pipelines.value,
            scenarioResolver = { id -> findElement(id) }
        )
    }

    private fun findStep(ref: String): ChainEntry? {
        return scanState.chains.value.firstOrNull { candidate -> candidate.id == ref }
    }

    private fun findElement(ref: String): StepSpec? {
        val entry = scanState.chains.value.firstOrNull { candidate -> ref in candidate.stepRefs }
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

    private fun mergeResults(session: ScanSession, state: ChainState): ChainState {
        return state.copy(
            results = state.results + session.results
        )
    }

    /** Per-run state built in [runScan]; [results] is filled in place. */
    internal class ScanSession(
        val name: String,
        val step: ChainEntry,
        val config: ScanConfig,
        val elements: List<ChainCase>,
        resolver: CaseResolver
    ) {
        val startTime = System.currentTimeMillis()
        val sessionKey = "${name}_$startTime"
        val results = mutableMapOf<String, AccessibilityScanResult>()
        val collector = SessionCollector(resolver, config.device)
    }
}
