package ge.devtool.app

import app.coverage.AccessibilityRunHook
import app.coverage.AccessibilityScanner2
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
import app.coverage.ProfileStore
import app.coverage.ProjectCoverage
import app.coverage.ProjectCoverageReader
import app.coverage.ProjectCoverageStore
import app.coverage.RunHistoryRepository
import app.coverage.RunRecord
import app.coverage.RunScheduler
import app.coverage.RunStateStore
import app.coverage.ScenarioRunner
import app.coverage.SerialResolver
import app.coverage.tagItem
import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
) {
    val workspace = WorkspaceSource()
    val runStateStore = RunStateStore()
    val deviceLease = DeviceLease()
    val runHistory = RunHistoryRepository()
    val mutationHistory = MutationHistory.forDataDir()
    val flowRunHistory = FlowRunHistory.forDataDir()
    val projectCoverageStore = ProjectCoverageStore { File(dataDir, "project.json") }
    val eventBus = EventBus()

    private val recordedRuns = MutableSharedFlow<RunRecord>(extraBufferCapacity = 64)

    /** Each run that the run history keeps, as it is recorded. */
    val recorded: SharedFlow<RunRecord> = recordedRuns

    /** The profile of the workspace: its app id, shared by the runs. */
    private fun profile() = DeviceConnection(name = "workspace", appId = workspace.workspace.value.appId)

    private fun appIdFor(platform: DevicePlatform): String = when (platform) {
        DevicePlatform.IOS -> workspace.workspace.value.iosAppId ?: workspace.workspace.value.appId
        DevicePlatform.ANDROID -> workspace.workspace.value.appId
    }

    private val profiles = object : ProfileStore {
        override fun get(id: String?): DeviceConnection? = profile().takeIf { id == null || id == it.name }
    }

    lateinit var mutationRunManager: MutationRunManager
        private set

    val flowExecutionManager = FlowExecutionManager(
        scope = scope,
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

    val accessibilityRunHook = AccessibilityRunHook(
        scope = scope,
        isCaptureEnabled = captureEnabled,
        reporter = { target, line -> tagItem(runStateStore, target, line) },
    )

    val scenarioRunner = ScenarioRunner(scope, driver, runStateStore, accessibilityRunHook, eventBus)

    lateinit var scanner: AccessibilityScanner2
        private set

    val runScheduler = RunScheduler(
        scope = scope,
        pipelinesSource = { workspace.pipelines.value },
        chainsSource = { workspace.chains.value },
        targetLookup = { id -> workspace.pipelines.value.firstOrNull { it.id == id } ?: workspace.chains.value.first { it.id == id } },
        deviceSource = { checkNotNull(deviceManager.selectedDevice().value) { "No device selected" } },
        pipelineTrigger = { false },
        chainTrigger = { false },
        onScheduleFinished = { },
        historyRepository = runHistory,
        onRunRecorded = { record, evicted ->
            mutationRunManager.coverageReader.addSummary(record)
            evicted.forEach { mutationRunManager.coverageReader.remove(it.key) }
            recordedRuns.tryEmit(record)
        },
    )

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

    init {
        SerialResolver.query = { _, platform -> appIdFor(platform) }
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
            deviceLease = deviceLease,
        )
        scanner = AccessibilityScanner2(
            scanState = workspace,
            stateStore = runStateStore,
            analytics = scenarioRunner,
            remoteScanner = accessibilityRunHook,
            historyRepository = runScheduler,
            manager = deviceManager,
            profileStore = profiles,
            scanRunner = { key, _, content -> driver.execute(key, content) },
            progressTracker = eventBus,
        )
    }

    val projectCoverage = ProjectCoverage(
        scope = scope,
        collector = projectCoverageReader,
        itemsSupplier = { workspace.flows.value.map { CoverageItem(it.id, it.title) } },
        runner = mutationRunManager::loadIgnoreList,
        dispatcher = Dispatchers.IO,
        isDeviceBusy = flowExecutionManager::hasActiveJobs,
        onPartStart = { flowExecutionManager.launchUnit(it, record = true) },
    )

    /** Asks the device host for the devices and selects the first online one when none is selected. */
    suspend fun connectDevices() {
        val devices = deviceManager.refresh()
        if (deviceManager.selectedDevice().value == null) {
            devices.firstOrNull { it.isOnline }?.let { deviceManager.select(it.serial) }
        }
    }

    companion object {
        /** The accessibility switch: the system property `app.coverage.capture`, else `APP_COVERAGE_CAPTURE`; on by default. */
        fun isCaptureSetting(): Boolean =
            (System.getProperty("app.coverage.capture") ?: System.getenv("APP_COVERAGE_CAPTURE"))
                ?.toBooleanStrictOrNull() ?: true
    }
}
