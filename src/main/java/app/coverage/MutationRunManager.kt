package app.coverage

import app.coverage.MutationRunState.RunPhase
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Holds the coverage page's state: the mutation-run setup, the live
 * mutation run, the opened history entry, the opened checks and the
 * ignore list.
 *
 * Reads and loads run on the injected [dispatcher], [Dispatchers.IO] by
 * default.
 */
class MutationRunManager(
    private val scope: CoroutineScope,
    private val storage: ExecutionDriver,
    private val runCheck: (MutationStartRequest, ConnectedDevice) -> Result<PreparedMutationUnit>,
    private val isDeviceBusy: () -> Boolean = { false },
    private val strengthOptions: () -> MutationDefaults = { MutationDefaults() },
    internal val history: MutationHistory? = null,
    private val loadCoverage: (String) -> List<PastRun> = { emptyList() },
    internal val listTestNames: (String) -> List<String> = { emptyList() },
    val project: ProjectCoverageStore? = null,
    private val displayNameOf: (String) -> String? = { null },
    private val applyFix: ((String, (String) -> Result<String>) -> Result<Unit>)? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = WallClock,
    private val validationError: () -> String? = { null },
    private val deviceLease: DeviceLease = DeviceLease(),
) {
    private val _setupState = MutableStateFlow<MutationStartRequest?>(null)

    /** The mutation-run setup panel; null when closed. */
    val setupState: StateFlow<MutationStartRequest?> = _setupState.asStateFlow()

    private val _runState = MutableStateFlow<MutationRunState?>(null)

    /** The mutation run feeding the live panel; null while there's none. */
    val runState: StateFlow<MutationRunState?> = _runState.asStateFlow()

    private val _deviceBusy = MutableStateFlow(false)

    /** True while an exclusive device action waits for the run. */
    val deviceBusy: StateFlow<Boolean> = _deviceBusy.asStateFlow()

    private var runJob: Job? = null

    private val _selectedRun = MutableStateFlow<MutationHistoryView?>(null)

    /** The opened history entry; null while none is open. */
    val selectedRun: StateFlow<MutationHistoryView?> = _selectedRun.asStateFlow()

    internal val _revision = MutableStateFlow(0)

    /** Revision counter, starting at 0. */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    private val _openCheck = MutableStateFlow<MutationRunState?>(null)

    /** The check rebuilt from a history entry; null while none is open. */
    val openCheck: StateFlow<MutationRunState?> = _openCheck.asStateFlow()

    private var checkJob: Job? = null

    private var coverageJob: Job? = null

    /** Tracks the lanes over [storage], reading the ignore list when it needs it. */
    internal val coverageReader = LaneTracker(scope, storage, ::readIgnoreList, dispatcher)

    private val _selectedCheck = MutableStateFlow<MutationRunState?>(null)

    /** The check read from a past run's stored coverage, or picked directly; null while none is open. */
    val selectedCheck: StateFlow<MutationRunState?> = _selectedCheck.asStateFlow()

    /** Opens the history entry for [scopeName] and reads its runs and checks on [dispatcher]. */
    fun startRun(scopeName: String, name: String, kind: CheckKind = CheckKind.RUNS) {
        // Placeholder shown at once; loadRunHistory fills it only if this entry is still open.
        _selectedRun.value = MutationHistoryView(targetId = scopeName, name = name, runs = emptyList(), checks = emptyList(), tab = kind, loading = true)
        scope.launch(dispatcher) { loadRunHistory(scopeName) }
    }

    /** Switches the open entry to another tab. */
    fun setRunMode(kind: CheckKind) {
        _selectedRun.update { it?.copy(tab = kind) }
    }

    /** Reloads the open entry unless it's loading already. */
    fun resumeRun() {
        val entry = _selectedRun.value ?: return
        // Skipped while a load is pending, so two reads never race for the same entry.
        if (entry.loading) return
        _selectedRun.update { it?.copy(loading = true) }
        scope.launch(dispatcher, block = LoadRunHistoryBlock(entry, this))
    }

    /**
     * Reads [name]'s checks from the history and its past runs from
     * storage; runs that can't be read show as none. The result only lands
     * while the same entry is still open.
     */
    internal fun loadRunHistory(name: String) {
        val checks = history?.entriesFor(name) ?: emptyList()
        // An unreadable history is logged and shows as no runs, not as an error.
        val runs = runCatching { RunHistoryReader.readRuns(loadCoverage(name), storage, readIgnoreList()) }
            .onFailure { AppLogger.e("MutationRunManager", "Couldn't read the run history", it) }
            .getOrDefault(emptyList())
        // The entry might have been replaced while this ran.
        _selectedRun.update { current ->
            current?.let { if (it.targetId == name) it.copy(checks = checks, runs = runs, loading = false) else it }
        }
    }

    /**
     * The project's ignore list; the default list when there's no project
     * or it can't be read.
     */
    private fun readIgnoreList(): Config =
        runCatching { project?.readIgnoreList() }
            .onFailure { AppLogger.e("MutationRunManager", "Couldn't read the ignore list", it) }
            .getOrNull() ?: Config.default()

    /**
     * Reads a past run's stored coverage into [selectedCheck] on
     * [dispatcher]; a run whose coverage is gone loses its key.
     */
    fun loadTestCoverage(entry: PastRun, name: String = _selectedRun.value?.name.orEmpty()) {
        // A run with no coverage key has nothing to load.
        val key = entry.coverageKey ?: return
        coverageJob?.cancel()  // A slow load shouldn't finish over a fresh one
        coverageJob = scope.launch(dispatcher) {
            val timing = storage.readReport(key)
            if (timing == null) {
                AppLogger.w("MutationRunManager", "No coverage under $key")
                // The key is cleared from every run sharing it, so those runs stop offering
                // coverage that can't be read.
                _selectedRun.update { current ->
                    current?.copy(
                        runs = current.runs.map { if (it.coverageKey == key) it.copy(coverageKey = null) else it },
                        notice = "This run's coverage is no longer on disk.",
                    )
                }
                return@launch
            }
            _selectedCheck.value = ReportMapper.runFromTiming(key, name, entry, timing)
        }
    }

    /** Closes the opened history entry. */
    fun clearSelectedRun() { _selectedRun.value = null }

    /** Rebuilds the check behind a history entry into [openCheck]. */
    fun openHistoryEntry(report: CheckReport) {
        checkJob?.cancel()  // Read the picked check, not a slow one's
        checkJob = scope.launch(dispatcher) {
            _openCheck.value = ReportMapper.toState(report, ReportMapper.readFiles(report, ReportFileReader(storage)))
        }
    }

    /** Picks a check directly. */
    fun selectCheck(run: MutationRunState) { _selectedCheck.value = run }

    /** Drops whatever check was picked. */
    fun clearCheckSelection() { _selectedCheck.value = null }

    /** The file the storage keeps for [name]. */
    fun runFileFor(name: String): File = storage.runFile(name)

    /** The latest history entry, if there's a history. */
    fun getHistoryEntry(): CheckReport? = history?.latest()

    /**
     * Reads the project's ignore list on [dispatcher]; the default list when
     * there's no project or it can't be read.
     */
    suspend fun loadIgnoreList(): Config {
        val current = project ?: return Config.default()
        return try {
            withContext(dispatcher, ReadIgnoreListBlock(current))
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            AppLogger.e("MutationRunManager", "Couldn't read the ignore list", error)
            Config.default()
        }
    }

    /** Adds an entry to the project's ignore list on [dispatcher]. */
    suspend fun addToIgnoreList(entry: IgnoreEntry): Result<Unit> {
        val current = project ?: return Result.failure(IllegalStateException("No project is open."))
        return try {
            withContext(dispatcher, AddIgnoreEntryBlock(current, entry))
            Result.success(Unit)
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            AppLogger.e("MutationRunManager", "Couldn't add to the ignore list", error)
            Result.failure(error)
        }
    }

    /**
     * Maps each part of the prepared run to its fix suggestion: one entry
     * for a flow, one per labelled chained part for a scenario. Parts whose
     * label [displayNameOf] can't resolve are left out.
     */
    private fun buildSuggestionMap(prepared: PreparedMutationUnit): Map<String, FixSuggestion> {
        // Scenario units without a label are dropped. A plain flow uses its title as both part
        // name and label.
        val pairs = prepared.scenario?.units?.mapNotNull { unit ->
            unit.label?.let { unit.name to it }
        } ?: listOf(prepared.flow.title to prepared.flow.title)
        // Parts whose label has no display name get no suggestion.
        return pairs.mapNotNull { (name, label) ->
            displayNameOf(label)?.let { name to FixSuggestion.create(label, it) }
        }.toMap()
    }

    /** Whether units can be edited at all, that is whether [applyFix] was given. */
    val canEditUnits: Boolean get() = applyFix != null

    /**
     * Applies one suggested step to its unit through [applyFix] on
     * [dispatcher]. A refused step comes back as a failure with the reason.
     */
    suspend fun applyFixStep(run: MutationRunState, item: CheckItem, step: FixStep): Result<Unit> {
        val fix = applyFix ?: return Result.failure(IllegalStateException("Units can't be edited here."))
        // Suggestions are keyed by part name; checks saved before unitSources existed have none.
        val unit = run.unitSources[item.name]
            ?: return Result.failure(IllegalStateException("This check is older than Apply fix: run it again."))
        // The first recorded step with the same index is used.
        val recorded = item.recording.steps.firstOrNull { it.index == step.index }
            ?: return Result.failure(IllegalStateException("Step ${step.index} isn't in the check's recording."))
        val outcome = try {
            withContext(dispatcher, ApplyFixStepBlock(fix, unit, recorded, step))
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            AppLogger.e("MutationRunManager", "Couldn't apply the suggested step", error)
            return Result.failure(error)
        }
        // A refused step is logged as a warning and returned as is.
        return outcome.onFailure { AppLogger.w("MutationRunManager", "Suggested step not applied: ${it.message}") }
    }

    /** Closes the check opened from the history. */
    fun closeOpenCheck() {
        checkJob?.cancel()
        _openCheck.value = null
    }

    /** Opens the mutation-run setup panel for a strength check. */
    fun openSetup(scopeName: String, name: String, strength: Int) {
        // While a run is going, asking for setup only flags the device as busy; the panel stays as
        // it is.
        if (_runState.value?.isRunning == true) { _deviceBusy.value = true; return }
        _setupState.value = MutationStartRequest(flowId = scopeName, flowName = name, stepCount = strength,
            defaults = strengthOptions(), deviceBusy = isDeviceBusy())
    }

    /** Opens the setup panel for a scenario's units; the strength is the sum of their steps. */
    fun updateSetup(scopeName: String, name: String, units: List<MutationUnitRow>, chain: Boolean = false) {
        if (_runState.value?.isRunning == true) { _deviceBusy.value = true; return }
        // For example, units of 3 and 4 steps give a strength of 7.
        _setupState.value = MutationStartRequest(flowId = scopeName, flowName = name, stepCount = units.sumOf { it.steps },
            defaults = strengthOptions(), deviceBusy = isDeviceBusy(), scenario = true, chain = chain, units = units)
    }

    /** Closes the mutation-run setup panel. */
    fun clearSetup() { _setupState.value = null }

    /** Prepares every device group's unit and starts the run; a problem shows as the setup panel's error. */
    fun startCheck(req: MutationStartRequest, devices: MutationDevices, cfg: RunConfig) {
        // A request already marked preparing is being started, so a second click is ignored.
        if (_runState.value?.isRunning == true || isDeviceBusy() || req.preparing) return
        validationError()?.let {
            _setupState.value = req.copy(error = it)
            return
        }
        if (devices.devices.isEmpty()) {
            _setupState.value = req.copy(error = "Pick a device")
            return
        }
        val pendingReq = req.copy(preparing = true)
        _setupState.value = pendingReq
        scope.launch {
            val planned = collectStrengthRuns(req, devices, cfg)
            // Closing the panel while the parts were prepared makes this
            // launch dead: the prepared parts close rather than dangle.
            if (_setupState.value !== pendingReq) {
                // A failed plan needs no closing here, because collectStrengthRuns already closed
                // what it had built.
                planned.getOrNull()?.first?.forEach { it.unit.dynamic?.close() }
                return@launch
            }
            val (groups, runCfg) = planned.getOrElse {
                AppLogger.w("MutationRunManager", "Strength check not started: ${it.message}")
                // An exception without a message shows its class name.
                _setupState.value = req.copy(error = it.message ?: it::class.simpleName)
                return@launch
            }
            // The device may have been taken while the parts were prepared. The built parts close
            // and the panel shows the error.
            if (isDeviceBusy()) {
                groups.forEach { it.unit.dynamic?.close() }
                _setupState.value = req.copy(error = "Another run is using the device. Start when it ends.")
                return@launch
            }
            _setupState.value = null
            launchCheck(req, devices, runCfg, groups)
        }
    }

    /**
     * Prepares one unit per device group and puts the ignore list into the
     * run's config. Cancellation passes through; any other exception comes
     * back as a failure.
     */
    private suspend fun collectStrengthRuns(
        req: MutationStartRequest,
        devices: MutationDevices,
        cfg: RunConfig,
    ): Result<Pair<List<PreparedPart>, RunConfig>> =
        try {
            // Unlike readIgnoreList, a failed read here isn't defaulted. It makes the start fail
            // and shows as the setup error.
            val ignoreList = project?.let { withContext(dispatcher, ReadIgnoreListBlock(it)) } ?: Config.default()
            // Lets cancelling the launch interrupt the blocking runCheck calls; the interruption
            // then comes back as a CancellationException.
            val parts = runInterruptible {
                // Each group builds on its first device; a failure closes
                // the parts built so far.
                val prepared = ArrayList<PreparedPart>()
                try {
                    for (group in devices.groups) {
                        prepared.add(
                            PreparedPart(
                                group = group,
                                unit = runCheck(req, group.devices.first()).getOrThrow(),
                            )
                        )
                    }
                } catch (error: Throwable) {
                    prepared.forEach { it.unit.dynamic?.close() }
                    throw error
                }
                prepared.toList()
            }
            // The project's ignore list replaces whatever config the caller passed.
            Result.success(parts to cfg.copy(config = ignoreList))
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            Result.failure(error)
        }

    /**
     * Opens the live run and deploys every prepared part; closes the parts
     * when the run ends.
     */
    private fun launchCheck(
        req: MutationStartRequest,
        devices: MutationDevices,
        cfg: RunConfig,
        groups: List<PreparedPart>,
    ) {
        // For example, flowId "login" and clock 12345 give "mutate_login_12345". finishCheck and
        // failCheck match on this key.
        val name = "mutate_${req.flowId}_${clock()}"
        val kind = when {
            req.chain -> MutationTargetKind.CHAIN
            req.scenario -> MutationTargetKind.SCENARIO
            else -> MutationTargetKind.UNIT
        }
        // Map part names to fix suggestions while the prepared units are at
        // hand, so the finished run carries them.
        val suggestions = buildSuggestionMap(groups.first().unit)
        // Part keys exist only when there is more than one group.
        val partKeys = if (groups.size > 1) DeployRunner.resolveNames(name, groups) else emptyList()
        // Lanes are built only for runs on several devices.
        val lanes = if (devices.hasMultipleDevices) {
            devices.devices.map { device ->
                DeviceLane(device.serial, device.displayName, device.platform)
            }
        } else {
            emptyList()
        }
        _runState.value = MutationRunState(runKey = name, flowName = req.flowName, deviceLabel = describeDevices(devices),
            startedAtMs = clock(), targetId = req.flowId, kind = kind,
            unitSources = suggestions, partKeys = partKeys, lanes = lanes,
        )
        // Stays true after the run ends, until dismissCheck or clearDeviceBusy.
        _deviceBusy.value = true
        val run = scope.launch {
            try {
                // Acquired inside the try, so a cancellation while waiting for the lease settles
                // the run as cancelled.
                deviceLease.acquire()
                DeployRunner(storage).deployAll(
                    name, groups, cfg,
                    { event -> _runState.update { it?.applyEvent(event, clock()) } },
                    { laneUpdates, done -> _runState.update { it?.settleLanes(laneUpdates, done) } },
                )
                finishCheck(RunPhase.DONE, null, name)
            } catch (cause: CancellationException) {
                finishCheck(RunPhase.CANCELLED, null, name)
                throw cause
            } catch (error: Exception) {
                failCheck(error, name)
            }
        }
        // However the run ends, its parts close; a cancellation settles as
        // cancelled, anything else as failed.
        run.invokeOnCompletion { error ->
            groups.forEach { it.unit.dynamic?.close() }
            // Errors that aren't Exceptions skip the catch above and settle as failed only here.
            if (error != null && error !is CancellationException) failCheck(error, name)
            else finishCheck(RunPhase.CANCELLED, null, name)
        }
        runJob = run
    }

    /** Cancels the running check, telling the device lease first. */
    fun cancelRun() {
        if (_runState.value?.isRunning != true) return
        _runState.update { it?.copy(phase = RunPhase.CANCELLING) }
        // The lease hears about the job before it is cancelled.
        deviceLease.release(runJob)
        runJob?.cancel()
    }

    /** Records that a device action waited on the active run. */
    fun markDeviceBusy() { if (_runState.value != null) _deviceBusy.value = true }

    /** Re-enables run starts after an exclusive action releases the device. */
    fun clearDeviceBusy() { _deviceBusy.value = false }

    /** Closes a finished run panel. */
    fun dismissCheck() {
        // A running panel can't be dismissed.
        if (_runState.value?.isRunning == true) return
        _deviceBusy.value = false
        _runState.value = null
    }

    /** Marks the run failed, logging the error while that run was still going. */
    private fun failCheck(error: Throwable, name: String) {
        val current = _runState.value
        // Only an error from the run still going is logged. finishCheck still gets it and ignores
        // it for any other run.
        if (current?.runKey == name && current.isRunning) {
            AppLogger.e("MutationRunManager", "Strength check failed", error)
        }
        finishCheck(RunPhase.FAILED, error.message ?: error::class.simpleName, name)
    }

    /** Ends the run keyed [name] if it's still running, and files it in the history. */
    private fun finishCheck(phase: RunPhase, message: String?, name: String) {
        // Reset inside the lambda because update can run it more than once when another writer
        // races it; only the attempt that is finally stored may leave a value here.
        var finished: MutationRunState? = null
        _runState.update { current ->
            finished = null
            // Only the run keyed [name] that is still going settles. A DONE, CANCELLED or FAILED
            // report for a run that already ended or was replaced changes nothing.
            if (current == null || !current.isRunning || current.runKey != name) current
            else current.copy(phase = phase, error = message, endedAtMs = clock()).also { finished = it }
        }
        // Saving happens outside update so the history gets one write per settled run, whatever
        // the retries.
        finished?.let(::saveCheck)
    }

    /** Records a finished run into the check history. */
    private fun saveCheck(run: MutationRunState) {
        // A run that toReport can't map isn't saved.
        val report = ReportMapper.toReport(run) ?: return
        runCatching { history?.add(report) }
            .onFailure { AppLogger.e("MutationRunManager", "Couldn't keep the check in the history", it) }
        // An open entry for the same target reloads so the new check shows.
        _selectedRun.value?.let {
            // Only an open entry for the same target reloads.
            if (it.targetId == report.targetId) scope.launch(dispatcher) { loadRunHistory(report.targetId) }
        }
    }

    // distinct keeps a device whose name equals its serial from showing it twice.
    private fun describeDevice(device: ConnectedDevice): String =
        listOf(device.displayName, device.serial).distinct().joinToString(" \u00b7 ")

    // One group lists each device. Several groups show as "label count" pairs, for example "label
    // 2 · label 1".
    private fun describeDevices(devices: MutationDevices): String =
        devices.groups.singleOrNull()?.let { group ->
            group.devices.joinToString(", ") { describeDevice(it) }
        } ?: devices.groups.joinToString(" \u00b7 ") { "${platformLabel(it.platform)} ${it.devices.size}" }
}
