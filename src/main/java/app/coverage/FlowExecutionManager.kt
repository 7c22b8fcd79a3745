/*
 * Runs flows and editor drafts on the selected device, one coroutine job per step id. Each launch
 * writes a QUEUED entry to the event log, registers its job in `jobs`, takes a lease from the
 * throttler, builds the unit on an interruptible thread and passes the result to the run executor.
 * Output and exit events from the executor reach two collectors started at construction. A job may
 * write status only while `jobs` still maps its step id to that same job. Replacing or stopping a
 * job therefore ends its right to write status for that step.
 */
package app.coverage

import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * The provider lambdas are called each time a value is needed, so every build and launch sees the
 * current units, target, project, session and serials.
 */
class FlowExecutionManager(
    private val scope: CoroutineScope,
    private val unitStore: DeviceSource,
    private val runExecutor: ExecutionDriver,
    internal val eventLog: RunStateStore,
    private val deviceManager: DeviceManager,
    private val fallbackSerial: () -> String,
    private val unitsProvider: () -> List<BuildUnit>,
    private val targetProvider: () -> BuildUnit?,
    private val projectProvider: () -> DeviceConnection?,
    private val sessionFactory: () -> CoverageStream?,
    internal val listener: (EntryState) -> Unit,
    private val iosSerialProvider: () -> String?,
    private val throttler: DeviceLease
) {
    /**
     * Maps a step id to its latest job. Entries stay after a job completes, and a later launch for
     * the same id overwrites them.
     */
    internal val jobs = ConcurrentHashMap<String, Job>()

    init {
        startCollectors()
    }

    /**
     * The loader reads `unitStore.flows` on every resolve, so newly added flows can be resolved
     * without rebuilding the resolver.
     */
    private val projectResolver = RunFlowExpander(loader = { getUnits() })

    /**
     * A completed or cancelled job is not active, so its stale entry does not block a relaunch.
     */
    private fun isRunning(unitId: String): Boolean = jobs[unitId]?.isActive == true

    fun hasActiveJobs(): Boolean = jobs.values.any { it.isActive }

    /**
     * The url only decides whether to skip. Otherwise the result comes from the selected device's
     * serial and platform alone.
     */
    private fun findSerial(url: String): String? {
        if (InputChecks.isSkipped(url)) return null
        return SerialResolver.resolve(currentSerial(), currentPlatform())
    }

    /**
     * The skip check applies to `appId`, but the app id is taken from `url`. If no app id is
     * found, it falls back to the serial-based resolution.
     */
    private fun resolveSerial(url: String, appId: String?): String? {
        if (InputChecks.isSkipped(appId)) return null
        return AppIdExtractor.extractAppId(url, currentPlatform())
            ?: SerialResolver.resolve(currentSerial(), currentPlatform())
    }

    /**
     * Each collector runs in its own coroutine of `scope`. A single `LogLineList` is created per
     * manager and reused for every output event.
     */
    private fun startCollectors() {
        scope.launch {
            val logLines = LogLineList()
            runExecutor.outputFlow().collect(RunOutputCollector(this@FlowExecutionManager, logLines))
        }
        scope.launch {
            runExecutor.runExits().collect(RunExitCollector(this@FlowExecutionManager))
        }
    }

    /**
     * An app id found in the url wins. Otherwise the fallback serial is used as the app id. In
     * both cases the connection's serial and key come from the selected device.
     */
    private fun resolveProject(url: String?): DeviceConnection? {
        if (url != null) {
            val projectId = AppIdExtractor.extractAppId(url, currentPlatform())
            if (projectId != null) {
                return ConnectionFactory.create(
                    base = projectProvider(),
                    serial = currentSerial(),
                    platform = currentPlatform(),
                    appId = projectId,
                    connectionKey = ConnectionKeyFactory.create(currentSerial(), currentPlatform(), projectId)
                )
            }
        }
        // A blank fallback becomes null, so the connection and its key are built without an app
        // id.
        val serial = fallbackSerial().takeIf { it.isNotBlank() }
        return ConnectionFactory.create(
            base = projectProvider(),
            serial = currentSerial(),
            platform = currentPlatform(),
            appId = serial,
            connectionKey = ConnectionKeyFactory.create(currentSerial(), currentPlatform(), serial)
        )
    }

    /**
     * Three stages run in order (resolve, open, execute), and the first failure is returned as is.
     * Exceptions thrown by resolve or execute are caught into a failed Result. Callers pass the
     * unit's path as `stepId` and its title as `path`.
     */
    private fun buildUnitSync(stepId: String, path: String?, session: CoverageStream?): Result<String> {
        val projectResult = runCatching { projectResolver.resolve(stepId, path) }
        val projectError = projectResult.exceptionOrNull()
        if (projectError != null) return Result.failure(projectError)
        val urlBase = projectResult.getOrThrow()

        val baseProject = resolveProject(urlBase)
        val updateResult = ConnectionOpener.open(
            capture = urlBase,
            connection = baseProject,
            config = ConnectionOptions(),
            stepId = path
        )
        if (updateResult.isFailure) return updateResult

        return runCatching {
            BuildExecutor.execute(
                capture = updateResult.getOrThrow(),
                events = unitsProvider(),
                focus = targetProvider(),
                app = baseProject,
                log = path,
                registry = session
            ).getOrThrow()
        }
    }

    /**
     * `runInterruptible` interrupts the blocking build if the job is cancelled. The `ensureActive`
     * check afterwards throws when cancellation came too late to interrupt, so `startRun` is never
     * reached for a stopped run.
     */
    private suspend fun buildUnit(stepId: String, path: String?, session: CoverageStream?): Result<String> =
        runInterruptible { buildUnitSync(stepId, path, session) }.also {
            currentCoroutineContext().ensureActive()
        }

    /**
     * Returns silently when the id is unknown or already running. With `byPlatform`, the built
     * path gets the launch target's app id inserted.
     */
    fun launchUnit(unitId: String, byPlatform: Boolean = false, record: Boolean = false) {
        val origin = unitStore.flows.value.find { it.id == unitId } ?: return
        val request = origin
        if (isRunning(unitId)) return

        val activeId = unitId
        val now = System.currentTimeMillis()
        // For example, with `record` false no coverage name is made and the executor receives
        // null.
        val recordingName = if (record) ArtifactPath.coverageName(unitId, now) else null
        val activeDevice = deviceManager.selectedDevice().value
        // `putStep` replaces any previous entry for this id, including a finished one, and records
        // the device that was selected at launch time.
        eventLog.putStep(unitId, EntryState(
            stepId = unitId,
            outcome = RunOutcome.QUEUED,
            startedAtMs = now,
            attempt = 0,
            coverageTag = recordingName,
            deviceName = activeDevice?.displayName,
            platform = activeDevice?.platform
        ))

        launchRun(activeId) {
            var acquiredSession: CoverageStream? = null
            try {
                acquiredSession = sessionFactory()
                val baseUrl = buildUnit(request.path, request.title, acquiredSession)
                val updatedRequest = baseUrl.map { request.copy(path = it) }
                if (updatedRequest.isFailure) {
                    // `reportCredentialError` marks the step STOPPED and drops the job from
                    // `jobs`. The return then leaves `runGuarded` with nothing more to write.
                    reportCredentialError(unitId, updatedRequest)
                    return@launchRun
                }
                val finalRequest = if (byPlatform) {
                    resolvePlatformUnit(unitId, updatedRequest.getOrThrow())
                } else {
                    updatedRequest.getOrThrow()
                }
                val urlSerial = findSerial(finalRequest.path)
                runExecutor.startRun(
                    unit = finalRequest,
                    serial = currentSerial(),
                    platform = currentPlatform(),
                    appId = urlSerial,
                    isPhysicalIos = isPhysicalIos(),
                    recordingName = recordingName
                )
            } finally {
                // Runs on success, failure and cancellation alike. The session therefore lives
                // only until `startRun` returns.
                acquiredSession?.close()
            }
        }
    }

    /**
     * Same flow as `launchUnit`, but it makes no recording and no device snapshot, and it puts the
     * attempt number into the path through `ModeBuilder`.
     */
    fun restartUnit(unitId: String, attempt: Int) {
        val origin = unitStore.flows.value.find { it.id == unitId } ?: return
        val request = origin
        if (isRunning(unitId)) return
        val activeId = unitId
        eventLog.putStep(unitId, EntryState(
            stepId = unitId,
            outcome = RunOutcome.QUEUED,
            startedAtMs = System.currentTimeMillis(),
            attempt = attempt
        ))

        launchRun(activeId) {
            var acquiredSession: CoverageStream? = null
            try {
                acquiredSession = sessionFactory()
                val baseUrl = buildUnit(request.path, request.title, acquiredSession)
                if (baseUrl.isFailure) {
                    reportCredentialError(unitId, baseUrl)
                    return@launchRun
                }
                val started = baseUrl.getOrThrow()
                val fullUrl = AppIdExtractor.withAppId(started, ModeBuilder.build(started, attempt))
                val finalRequest = request.copy(path = fullUrl)
                // The final path serves only as the skip check here. The app id is read from the
                // built path before the mode was added.
                val urlSerial = resolveSerial(started, finalRequest.path)
                runExecutor.startRun(
                    unit = finalRequest,
                    serial = currentSerial(),
                    platform = currentPlatform(),
                    appId = urlSerial,
                    isPhysicalIos = isPhysicalIos()
                )
            } finally {
                acquiredSession?.close()
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread, with no job and no event-log entry. On success
     * the session goes into the returned unit and is not closed here, so the caller owns it. On
     * failure or on a throw it is closed before returning.
     */
    fun buildUnitResult(unitId: String): Result<PreparedMutationUnit> {
        val origin = unitStore.flows.value.find { it.id == unitId }
            ?: return Result.failure(IllegalArgumentException("No unit $unitId"))
        val request = origin
        val session = sessionFactory()
        return try {
            val baseUrl = buildUnitSync(request.path, request.title, session)
                .map { calcUrl ->
                    val source = when {
                        // A skipped path gets no fallback app id. Otherwise the launch target's
                        // app id is preferred, then `findSerial`.
                        InputChecks.isSkipped(calcUrl) -> null
                        else -> {
                            val target = findLaunchTarget(unitId)
                            if (target?.appId != null) target.appId else findSerial(calcUrl)
                        }
                    }
                    PreparedMutationUnit(
                        flow = request.copy(path = calcUrl),
                        fallbackAppId = source,
                        dynamic = session
                    )
                }
            if (baseUrl.isFailure) session?.close()
            baseUrl
        } catch (t: Throwable) {
            session?.close()
            throw t
        }
    }

    /**
     * A skipped path, or a unit with no launch target, keeps its own app id, only normalized.
     * Otherwise the target's app id replaces it.
     */
    private fun resolvePlatformUnit(unitId: String, spec: StepSpec): StepSpec {
        val baseUrl = spec.path
        if (InputChecks.isSkipped(baseUrl)) return spec.copy(path = AppIdExtractor.normalize(baseUrl))
        val target = findLaunchTarget(unitId) ?: return spec.copy(path = AppIdExtractor.normalize(baseUrl))
        val appId = target.appId
        AppLogger.i("FlowExecutionManager", "Restart of ${spec.title}: launching $appId from ${target.source}")
        return spec.copy(path = AppIdExtractor.withAppId(baseUrl, appId))
    }

    private fun findLaunchTarget(unitId: String): TargetResolver.Target? {
        val platform = currentPlatform()
        // The active app id comes from the iOS provider on iOS and from the fallback serial on
        // every other platform.
        val activeSerial = if (platform == DevicePlatform.IOS) iosSerialProvider() else fallbackSerial()
        return TargetResolver.resolve(
            unitKey = unitId,
            steps = unitStore.flows.value,
            pipelines = unitStore.pipelines.value,
            platform = platform,
            activeAppId = activeSerial
        )
    }

    /**
     * Refuses when any job is active, not only an editor run. It returns a lambda that stops the
     * draft, or null when nothing was started.
     */
    fun startDraftRun(payloadJson: String, onFinished: () -> Unit): (() -> Unit)? {
        if (hasActiveJobs()) {
            val busy = jobs.filterValues { it.isActive }.keys
            AppLogger.w("FlowExecutionManager", "draft not run: another run is going ($busy)")
            return null
        }
        val job = startEditorRun(payloadJson, 0) ?: return null
        AppLogger.i("FlowExecutionManager", "draft run started")
        job.invokeOnCompletion { cause ->
            val file = eventLog.findStep("__editor_run__")
            val outcome = file?.outcome ?: "no status"
            val message = file?.message ?: cause?.message.orEmpty()
            AppLogger.i("FlowExecutionManager", "draft run ended: $outcome $message")
            // Called whether the draft finished, failed or was cancelled.
            onFinished()
        }
        return { stopRun("__editor_run__") }
    }

    /**
     * The fixed id allows only one editor run at a time. The JSON payload is the first build
     * argument, and no title is passed.
     */
    fun startEditorRun(payloadJson: String, attempt: Int): Job? {
        val unitId = "__editor_run__"
        val request = unitId
        if (isRunning(request)) return null
        eventLog.putStep(request, EntryState(
            stepId = request,
            outcome = RunOutcome.QUEUED,
            startedAtMs = System.currentTimeMillis(),
            attempt = attempt
        ))

        val activeId = request
        return launchRun(activeId) {
            var acquiredSession: CoverageStream? = null
            try {
                acquiredSession = sessionFactory()
                val baseUrl = buildUnit(payloadJson, null, acquiredSession)
                if (baseUrl.isFailure) {
                    reportCredentialError(unitId, baseUrl)
                    return@launchRun
                }
                val urlBase = baseUrl.getOrThrow()
                val finalRequest = StepSpec(
                    id = unitId,
                    endpointId = null,
                    title = "Editor Run",
                    path = AppIdExtractor.withAppId(urlBase, ModeBuilder.build(urlBase, attempt))
                )
                val finalSerial = resolveSerial(urlBase, finalRequest.path)
                runExecutor.startRun(
                    unit = finalRequest,
                    serial = currentSerial(),
                    platform = currentPlatform(),
                    appId = finalSerial,
                    isPhysicalIos = isPhysicalIos()
                )
            } finally {
                acquiredSession?.close()
            }
        }
    }

    /**
     * Removing the job first means its cancellation handler in `runGuarded` sees it no longer owns
     * the step and writes nothing. This method then turns only a QUEUED entry into STOPPED and
     * leaves any other status unchanged.
     */
    fun stopRun(stepId: String) {
        runExecutor.cancel(stepId)
        val job = jobs.remove(stepId)
        throttler.release(job)
        job?.cancel()
        eventLog.updateStep(stepId) { status ->
            if (status.outcome == RunOutcome.QUEUED) {
                status.copy(
                    outcome = RunOutcome.STOPPED,
                    message = "Stopped by user",
                    endedAt = System.currentTimeMillis()
                )
            } else {
                status
            }
        }
    }

    fun clearStatus(unitId: String) {
        eventLog.removeStep(unitId)
    }

    // The job is registered before it starts so the body can check that it still owns the step.
    fun launchRun(stepId: String, block: suspend () -> Unit): Job {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runGuarded(stepId, block)
        }
        // Overwriting an existing entry takes ownership away from any earlier job for the same id.
        jobs[stepId] = job
        job.start()
        return job
    }

    /**
     * The lease is acquired inside the try, so cancellation while waiting for it is handled like
     * cancellation during the run. Cancellation is swallowed here. Errors that are not Exceptions
     * are not caught.
     */
    private suspend fun runGuarded(stepId: String, block: suspend () -> Unit) {
        try {
            throttler.acquire()
            block()
        } catch (e: CancellationException) {
            if (!isOwnedJob(stepId)) return
            // Only a step still QUEUED becomes STOPPED. Statuses already moved on are kept.
            eventLog.updateStep(stepId) { status ->
                if (status.outcome == RunOutcome.QUEUED) {
                    status.copy(
                        outcome = RunOutcome.STOPPED,
                        message = "Stopped by user",
                        endedAt = System.currentTimeMillis()
                    )
                } else {
                    status
                }
            }
        } catch (e: Exception) {
            // The failure is logged even when the job no longer owns the step. Only the status
            // update is skipped in that case.
            AppLogger.e("FlowExecutionManager", "run of $stepId failed", e)
            if (!isOwnedJob(stepId)) return
            eventLog.updateStep(stepId) { status ->
                markFailed(status, e.message ?: e::class.simpleName ?: "Run failed")
            }
        }
    }

    // A replaced or stopped run no longer owns the step and must not touch its status.
    private suspend fun isOwnedJob(stepId: String): Boolean = jobs[stepId] === currentCoroutineContext()[Job]

    /**
     * Replaces the whole entry rather than updating it. Attempt, coverage tag and device are
     * dropped, and both timestamps are set to now.
     */
    suspend fun reportCredentialError(stepId: String, error: Result<*>) {
        if (!isOwnedJob(stepId)) return
        val now = System.currentTimeMillis()
        eventLog.putStep(stepId, EntryState(
            stepId = stepId,
            outcome = RunOutcome.STOPPED,
            message = error.exceptionOrNull()?.message ?: "Credential error",
            startedAtMs = now,
            endedAt = System.currentTimeMillis()
        ))
        // The job is removed from `jobs`, so after this its own ownership checks fail.
        jobs.remove(stepId)
    }

    private companion object

    fun currentSerial(): String? = deviceManager.selectedDevice().value?.serial

    /**
     * Falls back from the selected device, to the first online device, to ANDROID. For example,
     * with nothing selected and an online iOS device listed, this returns IOS.
     */
    fun currentPlatform(): DevicePlatform = deviceManager.selectedDevice().value?.platform
        ?: deviceManager.devices().value.firstOrNull { it.isOnline }?.platform
        ?: DevicePlatform.ANDROID

    /**
     * False when no device is selected.
     */
    fun isPhysicalIos(): Boolean = deviceManager.selectedDevice().value?.isPhysicalIos ?: false

    /**
     * Returns the current flows snapshot that the project resolver loads from.
     */
    private fun getUnits(): List<StepSpec> {
        val list = unitStore.flows.value
        return list
    }
}
