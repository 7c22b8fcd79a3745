/*
 * Builds each part of the engine once per App and connects the parts through shared stores and
 * lambdas. The workspace, run state, device lease, histories and event bus are created first, and
 * the flow, scenario, schedule, regression, mutation and chain managers that use them are created
 * after. Properties and the init block run in the order they are written, so the two managers that
 * name parts declared later are lateinit and are set in init, and the lambdas that name them read
 * them only when called. Scheduled runs go through launchScheduled, which queues them on the
 * device lease; recorded runs and finished suites go out as shared flows.
 */
package ge.devtool.app

import app.coverage.AccessibilityRunHook
import app.coverage.ChainRunManager
import app.coverage.BindingSpec
import app.coverage.ChainSlotLaunch
import app.coverage.CaseCoverageFactory
import app.coverage.ChainRunRequester
import app.coverage.ChainRunner
import app.coverage.CoverageItem
import app.coverage.DeviceLease
import app.coverage.DeviceConnection
import app.coverage.EventBus
import app.coverage.ExecutionDriver
import app.coverage.FlowExecutionManager
import app.coverage.FlowRun
import app.coverage.FlowRunHistory
import app.coverage.MutationDefaultsStore
import app.coverage.MutationHistory
import app.coverage.MutationRunManager
import app.coverage.ParallelRunner
import app.coverage.Pipeline
import app.coverage.PipelineRunner
import app.coverage.ProfileStore
import app.coverage.ProjectCoverage
import app.coverage.ProjectCoverageReader
import app.coverage.ProjectCoverageStore
import app.coverage.RunHistoryRepository
import app.coverage.RunOutcome
import app.coverage.RunRecord
import app.coverage.RunScheduler
import app.coverage.RunStateStore
import app.coverage.ScanConfig
import app.coverage.ScenarioRunner
import app.coverage.SerialResolver
import app.coverage.TargetKind
import app.coverage.tagItem
import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The program's start: creates each class of the engine once and connects them. The hosts (the device
 * discovery behind [deviceManager] and the test runner behind [driver]) are handed in.
 */
class App(
    val scope: CoroutineScope,
    val driver: ExecutionDriver,
    val deviceManager: DeviceManager,
    /** The accessibility switch: scans after passed steps and slots, and the audit, run only while it is on. */
    val captureEnabled: () -> Boolean = { isCaptureSetting() },
    val dataDir: File = AppPaths.dataDir,
    /** The time of the schedules (epoch ms). */
    val clock: () -> Long = System::currentTimeMillis,
) {
    // The lambdas below read the workspace's current value each time they run, so workspace edits
    // reach later runs without rebuilding anything.
    val workspace = WorkspaceSource()
    val runStateStore = RunStateStore()
    val deviceLease = DeviceLease()
    val runHistory = RunHistoryRepository()
    val mutationHistory = MutationHistory.forDataDir()
    val flowRunHistory = FlowRunHistory.forDataDir()
    val projectCoverageStore = ProjectCoverageStore { File(dataDir, "project.json") }
    val eventBus = EventBus()

    // tryEmit never suspends, so a record emitted while nobody collects is lost to this flow, and
    // once a collector is 64 records behind, later records are not emitted.
    private val recordedRuns = MutableSharedFlow<RunRecord>(extraBufferCapacity = 64)

    /** Each run that the run history keeps, as it is recorded. */
    val recorded: SharedFlow<RunRecord> = recordedRuns

    // replay = 1, so a collector that subscribes after a suite ended still receives the latest
    // aggregate.
    private val completedSuites = MutableSharedFlow<AppEvent.RunCompleted>(replay = 1)

    /** The aggregate of the last regression suite that ended, as the app-wide [EventBus] is handed it. */
    val suiteCompleted: SharedFlow<AppEvent.RunCompleted> = completedSuites

    /** The profile of the workspace: its app id, shared by the runs. */
    private fun profile() = DeviceConnection(name = "workspace", appId = workspace.workspace.value.appId)

    // iOS uses the workspace's iosAppId and falls back to the Android appId when iosAppId is null.
    private fun appIdFor(platform: DevicePlatform): String = when (platform) {
        DevicePlatform.IOS -> workspace.workspace.value.iosAppId ?: workspace.workspace.value.appId
        DevicePlatform.ANDROID -> workspace.workspace.value.appId
    }

    // Holds only the workspace profile: get(null) and get("workspace") return it, and any other id
    // returns null.
    private val profiles = object : ProfileStore {
        override fun get(id: String?): DeviceConnection? = profile().takeIf { id == null || id == it.name }
    }

    // lateinit so that the flow listener and onRunRecorded, declared above it, can name it; they
    // must not run before init sets it.
    lateinit var mutationRunManager: MutationRunManager
        private set

    /** The one thread of the flow runs, as the UI thread is: a run's lines are folded in before its exit is handled. */
    val flowThread = Dispatchers.Default.limitedParallelism(1)

    // The scope is confined to flowThread, so this manager's coroutines run one at a time. The
    // listener reads mutationRunManager when an entry arrives, so an entry reported before init
    // finishes would throw.
    val flowExecutionManager = FlowExecutionManager(
        scope = scope + flowThread,
        unitStore = workspace,
        runExecutor = driver,
        eventLog = runStateStore,
        deviceManager = deviceManager,
        fallbackSerial = { workspace.workspace.value.appId },
        unitsProvider = { emptyList() },
        targetProvider = { null },
        projectProvider = ::profile,
        sessionFactory = { null },
        listener = { entry ->
            flowRunHistory.append(FlowRun(entry.startedAtMs, entry.stepId, entry.coverageTag))
            mutationRunManager.coverageReader.addRecord(entry)
        },
        iosSerialProvider = { workspace.workspace.value.iosAppId },
        throttler = deviceLease,
    )

    // Each line the hook reports is passed to tagItem with the run state and the line's target.
    val accessibilityRunHook = AccessibilityRunHook(
        scope = scope,
        isCaptureEnabled = captureEnabled,
        reporter = { target, line -> tagItem(runStateStore, target, line) },
    )

    val scenarioRunner = ScenarioRunner(scope, driver, runStateStore, accessibilityRunHook, eventBus)

    // lateinit for the same reason as mutationRunManager: chainTrigger names it before init sets
    // it.
    lateinit var chainRunManager: ChainRunManager
        private set

    // In targetLookup, pipeline ids are searched before chain ids, and an id found in neither list
    // throws NoSuchElementException from first.
    val runScheduler: RunScheduler = RunScheduler(
        scope = scope,
        pipelinesSource = { workspace.pipelines.value },
        chainsSource = { workspace.chains.value },
        targetLookup = { id -> workspace.pipelines.value.firstOrNull { it.id == id } ?: workspace.chains.value.first { it.id == id } },
        deviceSource = ::selectedDevice,
        pipelineTrigger = { id ->
            val pipeline = workspace.pipelines.value.first { it.id == id }
            launchScheduled(id) { config ->
                val startedAt = System.currentTimeMillis()
                // The duration is wall time around runScenario measured with
                // System.currentTimeMillis, not with clock.
                val result = runScenario(pipeline, config)
                // Exit code 0 counts as passed and any other code as failed.
                val outcome = if (result.exitCode == 0) RunOutcome.PASSED else RunOutcome.FAILED
                runScheduler.recordRun(
                    RunRecord(
                        targetName = id, key = pipeline.name, kind = TargetKind.PIPELINE, timestamp = startedAt,
                        durationMs = System.currentTimeMillis() - startedAt, outcome = outcome,
                        deviceName = config.device.displayName, switchedFromBackground = true,
                        triggerSource = config.trigger.label, errorMessage = result.error,
                    )
                )
                runScheduler.finishRun(id, outcome)
            }
        },
        chainTrigger = { id ->
            val chain = workspace.chains.value.first { it.id == id }
            launchScheduled(id) { config ->
                val job = currentCoroutineContext().job
                // The cancel check reads the job of the coroutine that launchScheduled started, so
                // cancelling that coroutine is what the chain sees as cancellation.
                chainRunManager.runChain(id, chain, { job.isCancelled }, config)
            }
        },
        onScheduleFinished = { id ->
            workspace.update { w ->
                w.copy(
                    pipelines = w.pipelines.map { if (it.id == id) it.copy(schedule = null) else it },
                    chains = w.chains.map { if (it.id == id) it.copy(schedule = null) else it },
                )
            }
        },
        clock = clock,
        historyRepository = runHistory,
        gitRevisionSource = { gitRevision(dataDir) },
        onRunRecorded = { record, evicted ->
            mutationRunManager.coverageReader.addSummary(record)
            evicted.forEach { mutationRunManager.coverageReader.remove(it.key) }
            recordedRuns.tryEmit(record)
        },
    )

    // Each finished suite goes both to the EventBus companion and to suiteCompleted.
    val parallelRunner = ParallelRunner(
        scope = scope,
        config = workspace,
        resultStore = driver,
        reporter = runStateStore,
        deviceManager = deviceManager,
        labelProvider = { workspace.workspace.value.appId },
        profileProvider = ::profile,
        testsProvider = { runScheduler.runs.value },
        itemCallback = runScheduler::recordRun,
        completionCallback = { EventBus.publish(it); completedSuites.tryEmit(it) },
        jobTracker = deviceLease,
    )

    val chainRunRequester = ChainRunRequester(
        projectProvider = { workspace },
        runOptionsFactory = { ChainRunner.RunOptions() },
        platformNameFor = ::appIdFor,
    )

    val projectCoverageReader = ProjectCoverageReader(
        store = driver,
        entryLookup = flowRunHistory::entriesFor,
        unitsProvider = mutationHistory::getAll,
        filesProvider = { runScheduler.runs.value },
    )

    val caseCoverageFactory = CaseCoverageFactory(workspace)

    // init runs after every property above and before projectCoverage, so code above may only read
    // the two lateinit managers inside lambdas called later.
    init {
        runScheduler.loadRuns()
        // The query ignores its first argument and answers with the app id for the platform.
        SerialResolver.query = { _, platform -> appIdFor(platform) }
        // In runCheck, chain and scenario requests run through chainRunRequester on the device's
        // platform, and any other request builds a single-flow result.
        mutationRunManager = MutationRunManager(
            scope = scope,
            storage = driver,
            runCheck = { request, device ->
                if (request.chain || request.scenario) chainRunRequester.runChainCatching(request.flowId, device.platform)
                else flowExecutionManager.buildUnitResult(request.flowId)
            },
            isDeviceBusy = flowExecutionManager::hasActiveJobs,
            strengthOptions = MutationDefaultsStore::load,
            history = mutationHistory,
            project = projectCoverageStore,
            displayNameOf = { ref -> workspace.flows.value.firstOrNull { it.id == ref || it.title == ref }?.title },
            applyFix = { ref, edit ->
                runCatching {
                    // A missing flow or a failed edit throws inside the update, and runCatching
                    // hands that back to the caller as a failed Result.
                    workspace.update { ws ->
                        val flow = ws.flows.firstOrNull { it.id == ref || it.title == ref } ?: error("No flow $ref")
                        // The match is by identity, so only the found instance is replaced even
                        // when another flow equals it; its path, the flow text, becomes the edited
                        // text.
                        ws.copy(flows = ws.flows.map { if (it === flow) it.copy(path = edit(it.path).getOrThrow()) else it })
                    }
                }
            },
            deviceLease = deviceLease,
        )
        // execute ignores its middle argument and passes the key and content to the driver.
        chainRunManager = ChainRunManager(
            workspace = workspace,
            stateStore = runStateStore,
            scenarioRunner = scenarioRunner,
            accessibilityHook = accessibilityRunHook,
            scheduler = runScheduler,
            manager = deviceManager,
            profileStore = profiles,
            execute = { key, _, content -> driver.execute(key, content) },
            eventBus = eventBus,
        )
    }

    // Must stay below init: mutationRunManager::loadIgnoreList reads the lateinit when the
    // reference is built and would throw if placed above it. Each part is launched as a recorded
    // flow run.
    val projectCoverage = ProjectCoverage(
        scope = scope,
        collector = projectCoverageReader,
        itemsSupplier = ::coverageItems,
        runner = mutationRunManager::loadIgnoreList,
        dispatcher = Dispatchers.IO,
        isDeviceBusy = flowExecutionManager::hasActiveJobs,
        onPartStart = { flowExecutionManager.launchUnit(it, record = true) },
    )

    /** The parts of the project coverage: the workspace's flows. */
    fun coverageItems(): List<CoverageItem> = workspace.flows.value.map { CoverageItem(it.id, it.title) }

    // Throws IllegalStateException("No device selected") when nothing is selected, which the
    // scheduled triggers reach through launchScheduled.
    private fun selectedDevice() = checkNotNull(deviceManager.selectedDevice().value) { "No device selected" }

    /** Whether a run holds the device: a flow, mutation or regression run, a scenario or a chain. */
    private fun deviceBusy(): Boolean = deviceLease.isHeld || flowExecutionManager.hasActiveJobs() ||
        runStateStore.run.value != null || runStateStore.chain.value?.chainFinishedAt == 0L

    /** Scheduled runs started and not finished; they take the device in turn. */
    private val scheduledRuns = AtomicInteger()

    /** Starts a scheduled run of [id] with [block], unless a run that the scheduler did not start holds the device. */
    private fun launchScheduled(id: String, block: suspend (ScanConfig) -> Unit): Boolean {
        // The busy check applies only while no scheduled run is active. A trigger arriving during
        // scheduled runs is accepted and waits on the lease, while one that finds a run the
        // scheduler did not start returns false.
        if (scheduledRuns.get() == 0 && deviceBusy()) return false
        // Built before the counter is raised, so a missing device throws without leaving the count
        // raised.
        val config = ScanConfig(selectedDevice(), trigger = ScanConfig.Trigger.SCHEDULED, activationId = runScheduler.currentActivation(id))
        // Raised before launch, so a trigger that arrives before this coroutine starts skips the
        // busy check and queues behind it.
        scheduledRuns.incrementAndGet()
        scope.launch {
            try {
                // Scheduled runs take the device one after another here.
                deviceLease.acquire()
                block(config)
            } finally {
                // Lowered in finally, so a failed or cancelled run still lowers the count; once it
                // is back to 0, the next trigger checks deviceBusy again.
                scheduledRuns.decrementAndGet()
            }
        }
        return true
    }

    /**
     * Runs [pipeline] as one scenario run on the device of [config], along the path of the chain slots; the
     * accessibility switch turns its per-step scans on.
     */
    internal suspend fun runScenario(pipeline: Pipeline, config: ScanConfig): PipelineRunner.AttemptRun {
        // The scenario runner holds config for this attempt only, and clearRun in finally drops it
        // even when runAttempt throws.
        scenarioRunner.setCurrentRun(config)
        try {
            // captureEnabled() is read at the start of each run, so switching it affects the next
            // run.
            val launch = ChainSlotLaunch.create(pipeline.copy(captureEnabled = captureEnabled()), BindingSpec(), false, emptyList())
            return chainRunManager.pipelineRunner.runAttempt(launch)
        } finally {
            scenarioRunner.clearRun()
        }
    }

    /** Asks the device host for the devices and selects the first online one when none is selected. */
    suspend fun connectDevices() {
        // The list is refreshed first, and a device is picked only when none is selected; with no
        // online device the selection stays null.
        val devices = deviceManager.refresh()
        if (deviceManager.selectedDevice().value == null) {
            devices.firstOrNull { it.isOnline }?.let { deviceManager.select(it.serial) }
        }
    }

    // In isCaptureSetting the system property wins over the variable, and the value must be
    // exactly "true" or "false": "TRUE", "0" and an unset pair all leave capture on.
    companion object {
        /** The accessibility switch: the system property `app.coverage.capture`, else `APP_COVERAGE_CAPTURE`; on by default. */
        fun isCaptureSetting(): Boolean =
            (System.getProperty("app.coverage.capture") ?: System.getenv("APP_COVERAGE_CAPTURE"))
                ?.toBooleanStrictOrNull() ?: true
    }
}
