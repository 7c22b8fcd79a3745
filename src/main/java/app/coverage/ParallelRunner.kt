/*
 * Runs selected tests in parallel across online devices. startRun checks the request, then
 * launchRun writes a RUNNING entry under PARALLEL_KEY and starts a coroutine. That coroutine opens
 * a session, resolves the lane plans, waits for the lease and hands the dispatch to suiteRunner
 * and deviceSessions. A counter of run ids decides whether a run is still current, so status
 * writes and cleanup from a superseded run are skipped. stopRun and stopOnFailure cancel the
 * builds and the job, and the top-level helpers build the entry updates passed to
 * reporter.updateStep.
 */
package app.coverage

import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class ParallelRunner(
    private val scope: CoroutineScope,
    private val config: DeviceSource,
    private val resultStore: ExecutionDriver,
    private val reporter: RunStateStore,
    private val deviceManager: DeviceManager,
    private val labelProvider: () -> String,
    private val devicesProvider: () -> List<BuildUnit> = { emptyList() },
    private val selectionProvider: () -> BuildUnit? = { null },
    private val profileProvider: () -> DeviceConnection? = { null },
    private val sessionProvider: () -> CoverageStream? = { null },
    private val testsProvider: () -> List<RunRecord> = { emptyList() },
    private val itemCallback: (RunRecord) -> Unit = {},
    private val completionCallback: (AppEvent.RunCompleted) -> Unit = { EventBus.publish(it) },
    private val errorMessageProvider: () -> String? = { null },
    private val jobTracker: DeviceLease = DeviceLease(),
) {
    // Each launchRun takes the next id, so once run 2 starts, every check by run 1 against this
    // counter finds it stale.
    private val runCounter = AtomicLong()
    private val resolver =
        DeviceSessionResolver(
            repository = config,
            deviceManager = deviceManager,
            fallbackSerial = labelProvider,
            deviceListProvider = devicesProvider,
            defaultDeviceProvider = selectionProvider,
            connectionProvider = profileProvider,
        )
    // Every lane session shares PARALLEL_KEY as its session id, and activeKeys lists the lane keys
    // that shutdownRun must cancel.
    private val deviceSessions =
        LaneRunner(
            scope = scope,
            backend = resultStore,
            store = reporter,
            sessionId = PARALLEL_KEY,
        )
    private val suiteRunner =
        TestRunStore(
            scope = scope,
            source = resultStore,
        )
    private val itemResolver =
        ItemResolver(
            config = config,
            testsProvider = testsProvider,
            itemCallback = itemCallback,
            completionCallback = completionCallback,
        )

    val state: StateFlow<KeyFactory> = suiteRunner.state

    val logBuffer = ViewModeHolder()

    // Volatile because it is written from the caller's thread and cleared in the coroutine's
    // finally block.
    @Volatile
    private var activeJob: Job? = null

    init {
        // Collection starts at construction, so the first run's events are already observed.
        deviceSessions.collectEvents()
        suiteRunner.startCollecting()
    }

    fun logMessage(failedLabel: String) {
        // Only passes the label to suiteRunner.markDone; nothing is logged here.
        suiteRunner.markDone(failedLabel)
    }

    fun stopRun() {
        // The suite state is finished as canceled before the builds are torn down.
        suiteRunner.finishRun(canceled = true)
        shutdownRun("Stopped by user")
    }

    // Ends the whole active run after a suite failed while stop on first failure is on.
    internal fun stopOnFailure(failedLabel: String) {
        // After the first shutdown activeJob is null, so later failures in the same run return
        // here.
        if (activeJob?.isActive != true) return
        AppLogger.i("ParallelExecution", "Suite stopped: \"$failedLabel\" failed (stop on first failure)")
        suiteRunner.finishRun(canceled = false, errorMessage = failedLabel)
        shutdownRun("Stopped: \"$failedLabel\" failed (stop on first failure)")
    }

    // Cancels every running build and the run's job, then marks the run entry with the given status.
    private fun shutdownRun(status: String) {
        // Lane keys are read before deviceSessions.clear at the end; clearing first would leave
        // those builds uncancelled.
        resultStore.cancel(PARALLEL_KEY)
        for (key in deviceSessions.activeKeys()) {
            resultStore.cancel(key)
        }
        // The lease is released with the job before the job is cancelled and the reference is
        // dropped.
        jobTracker.release(activeJob)
        activeJob?.cancel()
        activeJob = null
        reporter.updateStep(PARALLEL_KEY, withRunLabel(status))
        deviceSessions.clear()
    }

    fun startRun(request: PlanRequest): Boolean {
        // False means nothing was started (no selections, or a run is still active); true below
        // means the request was handled, even when only an error entry was written.
        if (request.selections.isEmpty()) return false
        if (activeJob?.isActive == true) return false
        val devices = onlineDevices(request.devices)
        if (devices.isEmpty()) {
            reportError(IllegalStateException("No online devices selected"))
            return true
        }
        // The extra validation applies only to multi-device runs; a non-null message blocks the
        // run.
        if (devices.size > 1) {
            val validationError = errorMessageProvider()
            if (validationError != null) {
                reportError(IllegalStateException(validationError))
                return true
            }
        }

        launchRun(
            emptyMessage = "Nothing to run — regression items couldn't be resolved for the selected devices",
            emptyCheck = { it.first.plans.isEmpty() },
            resolve = { resolveSuite(request, devices, it) },
        ) { resolved, isCurrentRun ->
            val (dispatch, stats) = resolved
            // estimates are per-selection totals in ms; itemsByKey maps each state key to its
            // resolved entries.
            val (estimates, itemsByKey) = stats
            val tracker = itemResolver.trackerFor(request.selections, devices, dispatch.lanes.values, itemsByKey)
            val itemLabels = itemResolver.itemNamesFor(request.selections)
            // Keyed by serial in device order, giving the display name shown for each lane.
            val devicesByLane = LinkedHashMap<String, String>()
            for (device in devices) {
                devicesByLane[device.serial] = DeviceNames.displayName(device)
            }

            suiteRunner.startRun(
                start =
                    SuiteRunStart(
                        request = request,
                        deviceNames = devicesByLane,
                        itemNames = itemLabels,
                        estimatesMs = estimates,
                        itemUnits = itemsByKey,
                    ),
                plans = dispatch,
                onResult = RunEventRelay(tracker),
                onError = RunLogRelay(this),
            )
            logBuffer.showCard()
            var exitCodes: List<Int> = emptyList()
            var failure: Throwable? = null
            try {
                // A thrown error is held so the finish steps below still run, then rethrown so
                // launchRun reports it.
                exitCodes = deviceSessions.runAll(dispatch.plans)
                reportExitCode(exitCodes)
            } catch (t: Throwable) {
                failure = t
            }
            // A newer run owns suiteRunner's state, so a stale run must not finish it.
            if (isCurrentRun()) suiteRunner.finishRun(canceled = false)
            // A negative exit code from any lane counts as a failed build.
            val anyBuildFailed = exitCodes.any { it < 0 }
            // A stale run is always treated as stopped.
            val stopped = if (isCurrentRun()) suiteRunner.state.value.windowFixed else true
            // Launched in scope, not in this job, so cancelling the run does not cancel it, and
            // ATOMIC start makes it begin running even if cancelled before it starts.
            scope.launch(
                start = CoroutineStart.ATOMIC,
                block = DelayedSuiteFinish(tracker, anyBuildFailed, stopped),
            )
            failure?.let { throw it }
        }
        return true
    }

    /** Resolves the platforms of each selection, keyed by its state key. */
    fun mapPlatforms(selections: List<Pair<DeviceKey, String>>): Map<String, Set<DevicePlatform>> {
        // Selection order is kept, and duplicate pairs collapse into one key with the later
        // result.
        val result = LinkedHashMap<String, Set<DevicePlatform>>()
        for ((test, sourceSet) in selections) {
            result[KeyFactory.create(test, sourceSet)] = resolver.platformsFor(test, sourceSet)
        }
        return result
    }

    private fun reportError(exception: Exception) {
        // A fresh FAILED entry with equal start and end times, with no RUNNING entry written
        // first.
        reporter.putStep(
            PARALLEL_KEY,
            EntryState(
                stepId = PARALLEL_KEY,
                outcome = RunOutcome.FAILED,
                message = exception.message ?: "Parallel run failed",
                startedAtMs = System.currentTimeMillis(),
                endedAt = System.currentTimeMillis(),
            ),
        )
    }

    // Shared run lifecycle. `resolve` runs inside the coroutine, off the caller's thread; `execute`
    // receives a predicate telling whether this run is still the current one.
    private fun <T> launchRun(
        emptyMessage: String,
        emptyCheck: (T) -> Boolean,
        resolve: (DeviceSessionResolver) -> T,
        execute: suspend (T, isCurrentRun: () -> Boolean) -> Unit,
    ) {
        // Written on the caller's thread before the coroutine exists, so the run shows as RUNNING
        // at once; attempt is -1.
        reporter.putStep(
            PARALLEL_KEY,
            EntryState(
                stepId = PARALLEL_KEY,
                outcome = RunOutcome.RUNNING,
                startedAtMs = System.currentTimeMillis(),
                attempt = -1,
            ),
        )
        // Taking the new id makes any earlier run stale immediately.
        val runId = runCounter.incrementAndGet()
        val sessionRef = AtomicReference<CoverageStream?>()
        val job =
            scope.launch(start = CoroutineStart.LAZY) {
                val thisJob = coroutineContext.job
                try {
                    // Null means resolution failed and its failure is already reported.
                    val resolved = executeRun(runId, sessionRef, resolve) ?: return@launch
                    if (emptyCheck(resolved)) {
                        reportFailure(runId, emptyMessage)
                    } else {
                        // Waits until the lease is free before any build starts.
                        jobTracker.awaitRelease()
                        execute(resolved) { !isStaleRun(runId) }
                    }
                } catch (_: CancellationException) {
                    // Covers stopRun, stopOnFailure and interrupted resolution; the write is
                    // dropped if the run is stale.
                    reportFailure(runId, "Stopped by user")
                } catch (t: Throwable) {
                    AppLogger.e("ParallelExecution", "Parallel run failed", t)
                    reportFailure(runId, t.message ?: "Parallel run failed")
                } finally {
                    // Identity check, so a newer run's job is never cleared here.
                    if (activeJob === thisJob) activeJob = null
                    // Only the current run may clear the lane sessions, which a newer run may
                    // already be using.
                    if (!isStaleRun(runId)) deviceSessions.clear()
                }
            }
        // Runs on every completion, including cancellation; the reference is null if the session
        // was never opened.
        job.invokeOnCompletion { sessionRef.get()?.close() }
        activeJob = job
        job.start()
    }

    /** Resolves the run; an IllegalStateException is reported as the run's failure and yields null. */
    private suspend fun <T> executeRun(
        runId: Long,
        sessionRef: AtomicReference<CoverageStream?>,
        resolve: (DeviceSessionResolver) -> T,
    ): T? =
        try {
            // runInterruptible interrupts the blocking resolution when the job is cancelled.
            runInterruptible { openSession(resolve, sessionRef) }
        } catch (notStarted: IllegalStateException) {
            // If the job was cancelled, this throws CancellationException, so the run is reported
            // as stopped rather than not started.
            currentCoroutineContext().ensureActive()
            AppLogger.w("ParallelExecution", "Parallel run not started: ${notStarted.message}")
            reportFailure(runId, notStarted.message ?: "Parallel run failed")
            null
        }

    /** Opens the run's session, keeps it for closing on completion and resolves with it. */
    private fun <T> openSession(
        resolve: (DeviceSessionResolver) -> T,
        sessionRef: AtomicReference<CoverageStream?>,
    ): T {
        val oldSession = sessionProvider()
        // Stored before resolve so the session is still closed on completion if resolve throws.
        sessionRef.set(oldSession)
        return resolve(resolver.withOptions(oldSession))
    }

    /** Reports the run's final status - suppressed once a newer run has started. */
    private fun reportFailure(
        runId: Long,
        message: String,
    ) {
        if (!isStaleRun(runId)) reporter.updateStep(PARALLEL_KEY, withRunLabelOnly(message))
    }

    // With the counter at 3, run 2 is stale and run 3 is current.
    private fun isStaleRun(runId: Long): Boolean = runCounter.get() != runId

    private fun reportExitCode(exitCodes: List<Int>) {
        // The first non-zero code wins: [0, 3, -1] gives 3, and an all-zero or empty list gives
        // null. Unlike anyBuildFailed, positive codes count here.
        val failedCode = exitCodes.firstOrNull { it != 0 }
        reporter.updateStep(PARALLEL_KEY, withExitCode(failedCode))
    }

    private fun onlineDevices(selectedDevices: List<ConnectedDevice>): List<ConnectedDevice> {
        // An empty selection falls back to every device the manager knows; offline ones are then
        // dropped.
        val devices = selectedDevices.ifEmpty { deviceManager.devices().value }
        return devices.filter { it.isOnline }
    }

    // Builds the dispatch for the request together with its estimates and the entries of each selection.
    private fun resolveSuite(
        request: PlanRequest,
        devices: List<ConnectedDevice>,
        resolver: DeviceSessionResolver,
    ): Pair<RegressionDispatch, Pair<Map<String, Long>, Map<String, List<DeviceRecord>>>> {
        val planTotals = itemResolver.estimatesFor(request.selections)
        val itemsByKey = LinkedHashMap<String, List<DeviceRecord>>()
        for ((test, sourceSet) in request.selections) {
            itemsByKey[KeyFactory.create(test, sourceSet)] = resolver.listEntries(test, sourceSet)
        }
        // A blank label is passed as null.
        val planResolver = LanePlanner(ArtifactRefResolver(resolver), labelProvider().takeIf { it.isNotBlank() })
        // The request is copied with the online devices, so the planner only sees those.
        val dispatch = planResolver.plan(request.copy(devices = devices), planTotals)
        // Shaped as dispatch to (estimates to itemsByKey), matching the destructuring in startRun.
        return dispatch to (planTotals to itemsByKey)
    }

    companion object {
        /**
         * One key shared by the run entry, the lane sessions' id and the top-level cancel.
         */
        private const val PARALLEL_KEY = "__parallel_run__"
    }
}

/**
 * Builds an update that reporter.updateStep applies to the entry, passing the status to
 * StatusNormalizer.cancelTask.
 */
private fun withRunLabel(status: String): EntryState.() -> EntryState = { StatusNormalizer.cancelTask(this, status) }

/**
 * Same update shape as withRunLabel, used for the run's final status from reportFailure.
 */
private fun withRunLabelOnly(message: String): EntryState.() -> EntryState = { StatusNormalizer.cancelTask(this, message) }

/**
 * A null code marks the entry PASSED with an empty message and no report path; any code marks it
 * FAILED with "Exit code: 3" for 3 and a report path taken from the entry's logLines.
 */
private fun withExitCode(exitCode: Int?): EntryState.() -> EntryState =
    {
        val isFailed = exitCode != null
        val status = if (isFailed) RunOutcome.FAILED else RunOutcome.PASSED
        val failedMessage = if (isFailed) "Exit code: $exitCode" else ""
        copy(
            outcome = status,
            message = failedMessage,
            endedAt = System.currentTimeMillis(),
            reportPath = if (isFailed) ReportPaths.pathFrom(logLines) else null,
        )
    }
