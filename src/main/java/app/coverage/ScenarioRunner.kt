/*
 * Drives one scenario run: run() builds a StepExecutor, starts a collector for driver output and,
 * when a scan config is present, one for driver events, then hands the steps to driver.execute and
 * turns the outcome into an exit code. The executor's callbacks record each step in the
 * RunStateStore, run attempts through driver.runStep and, after a passed step, may store an
 * accessibility scan result. runScenario sets stepOutput, logPath and lastResult, which
 * retryScenario reads, so it must come first for each step. lastOutput and timings are shared with
 * the collectors so that streamed output is matched to the active step.
 */
package app.coverage

import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Runs the steps of a scenario through the [ExecutionDriver], reports their
 * progress to the [RunStateStore] and, when enabled, runs an accessibility
 * scan after each passed step.
 */
class ScenarioRunner(
    private val scope: CoroutineScope,
    internal val driver: ExecutionDriver,
    internal val store: RunStateStore,
    internal val reporter: AccessibilityRunHook,
    internal val eventBus: EventBus
) {
    /**
     * Holds mutable state for one run across the step callbacks. finishScenario reads the exit
     * code left by the last retryScenario call.
     */
    internal inner class StepExecutor(
        private val request: RunRequest,
        private val runId: String
    ) : RegressionCommand<StepSpec> {
        /**
         * Label of the step now running, or null between steps. The stream collector gets this
         * same reference.
         */
        val lastOutput = AtomicReference<String?>(null)
        /**
         * Receives the start time of each label in runScenario and the end time in finishScenario.
         * It is handed to the event collector.
         */
        val timings = StepTimings()

        /**
         * Starts at 1 and is replaced only by the exit code of a failed step whose result carries
         * one. run() falls back to 1 if this is 0.
         */
        var failedExitCode = 1
            private set
        private var exitCode = 0
        private var stepOutput = ""
        private var logPath: String? = null
        /**
         * Handle from driver.attach(), given back to driver.reattach on retries of the same step.
         */
        private var lastResult: StepHandle? = null

        override suspend fun skipScenario(index: Int, step: StepSpec, markup: Markup) {
            currentCoroutineContext().ensureActive()
            // A skipped step is only started in the store, with the markup text as detail. No
            // attempt runs.
            startItem(store, itemKey = stepLabel(index, step), deviceSerial = step.id, detail = markup.text)
        }

        override suspend fun runScenario(index: Int, step: StepSpec, isContinuation: Boolean, attemptsAllowed: Int) {
            currentCoroutineContext().ensureActive()
            // Rebuilt for every step; runAttempt puts this value in place of the step's path.
            stepOutput = StepOutputs.build(
                request.rawSteps[index].path,
                request.scenario.bindingFor(index, step.id),
                index,
                isContinuation,
                request.locale
            )
            logPath = request.logPaths.pathFor(step.id)
            lastResult = driver.attach()
            val label = stepLabel(index, step)
            // From here until finishScenario or a cancellation clears it, streamed output is
            // matched to this label.
            lastOutput.set(label)
            timings.record(label, System.currentTimeMillis())
            beginAttempt(store, index, label, step.id, System.currentTimeMillis())
            // For index 0 of 3 steps this shows "Step 1/3".
            val attemptLabel = "── ▶ Step ${index + 1}/${request.steps.size}: ${step.title} ──"
            tagItem(store, request.scenario.name, attemptLabel)
        }

        override suspend fun retryScenario(index: Int, step: StepSpec, attemptNumber: Int, maxAttempts: Int): Boolean {
            currentCoroutineContext().ensureActive()
            // The first attempt gets no retry header and no reattach. For attempt 2 of 3 the
            // header reads "Retry 2/3" and the driver reattaches to the handle saved in
            // runScenario.
            if (attemptNumber > 1) {
                val retryLabel = "── ⟳ Retry $attemptNumber/$maxAttempts: ${step.title} ──"
                tagItem(store, request.scenario.name, retryLabel)
                driver.reattach(lastResult)
            }
            // Kept for finishScenario; 0 counts as a pass.
            exitCode = runAttempt(index, step)
            return exitCode == 0
        }

        override suspend fun pause(millis: Long) {
            delay(millis)
        }

        override suspend fun finishScenario(index: Int, step: StepSpec, result: AttemptResult) {
            currentCoroutineContext().ensureActive()
            val finishedAt = System.currentTimeMillis()
            // Every status other than PASSED takes the failure path.
            if (result.status != AttemptStatus.PASSED) {
                val label = stepLabel(index, step)
                val current = store.run.value
                // Log lines already gathered for this step's entry, or empty if there is no run or
                // no entry.
                val lines = current?.entries?.get(label)?.logLines ?: emptyList()
                val attempts = result.attemptNumber
                val attemptNote = if (attempts > 1) " after $attempts attempts" else ""
                // With an exit code of 2 after 3 attempts this gives "Exit code: 2 after 3
                // attempts". Without an exit code it gives "Failed after 3 attempts (continuing)".
                val message = if (result.hasExitCode) "Exit code: $exitCode$attemptNote" else "Failed$attemptNote (continuing)"
                updateItem(
                    store,
                    label,
                    step.id,
                    RunOutcome.FAILED,
                    finishedAt,
                    message,
                    ReportPaths.pathFrom(lines),
                    logFilePath()
                )
                // A failure without an exit code leaves the earlier failedExitCode unchanged.
                if (result.hasExitCode) failedExitCode = exitCode
            } else {
                reportAttempt(index, step, result, finishedAt)
            }
            // Cleared so that later output is not matched to a finished step.
            lastOutput.set(null)
            timings.finish(finishedAt)
        }

        private suspend fun reportAttempt(index: Int, step: StepSpec, result: AttemptResult, finishedAt: Long) {
            val label = stepLabel(index, step)
            // Empty for a first-attempt pass; otherwise, for example, "Passed on attempt 2/3".
            val msg = if (result.attemptNumber > 1) "Passed on attempt ${result.attemptNumber}/${result.maxAttempts}" else ""
            updateItem(
                store,
                label,
                step.id,
                RunOutcome.PASSED,
                finishedAt,
                msg,
                lastOutput = logFilePath()
            )
            // The scan runs only when capture is enabled, and a null scan result returns without
            // changing the run state.
            if (request.scenario.captureEnabled) {
                val scanResult = reporter.runAccessibilityScan(
                    stepName = label,
                    reportTitle = step.title,
                    logTarget = request.scenario.name,
                    runId = runId,
                    device = request.device
                ) ?: return
                // Stores the scan under the step label, replacing any earlier result for that
                // label.
                store.updateRun { current ->
                    withScanResult(label, scanResult, current)
                }
            }
        }

        private suspend fun runAttempt(index: Int, step: StepSpec): Int {
            // The driver gets a copy whose id is the scenario name and whose path is stepOutput.
            // The real step id is still passed as stepKey.
            val attemptStep = step.copy(id = request.scenario.name, path = stepOutput)
            // Because finish() sits in finally, every posted Started is followed by finish, even
            // on failure or cancellation.
            eventBus.post(EventBus.Started(runId, request.scenario.name, step.id, step.title, index))
            try {
                return driver.runStep(
                    step = attemptStep,
                    deviceSerial = request.device?.serial,
                    platform = request.platform,
                    appId = AppIdResolver.resolveAppIdAt(request.appIds, index, request.platform, request.fallbackId),
                    physicalIos = request.device?.isPhysicalIos == true && request.platform == DevicePlatform.IOS,
                    logPath = logPath.takeIf { request.logPaths.enabled },
                    stepKey = step.id,
                    captureLogPath = logPath,
                    captureConfig = request.scanConfig,
                )
            } catch (e: CancellationException) {
                // A cancelled step no longer owns the live output.
                lastOutput.set(null)
                // Rethrown so the cancellation reaches the caller.
                throw e
            } finally {
                eventBus.finish()
            }
        }

        private fun stepLabel(index: Int, step: StepSpec): String =
            StepKeyFactory.stepKey(index, step.id)

        /**
         * Null when the driver returns no log file.
         */
        private fun logFilePath() = driver.logFile(request.scenario.name, logPath)?.absolutePath
    }

    /** Session values (e.g. the chain being scanned) that apply to the runs started during a scan. */
    @Volatile
    internal var sessionValues: Map<String, String?> = emptyMap()
        private set

    /** The scan in progress (device, trigger); [PipelineRunner] builds its run requests from it. */
    @Volatile
    internal var currentRun: ScanConfig? = null
        private set

    /**
     * Builds a new map with the key set. A null value is stored as an entry rather than removing
     * the key.
     */
    fun setSessionValue(key: String, value: String?) {
        sessionValues = sessionValues + (key to value)
    }

    fun setCurrentRun(config: ScanConfig) {
        currentRun = config
    }

    /**
     * Clears only the session values; currentRun is cleared separately by clearRun.
     */
    fun resetSession() {
        sessionValues = emptyMap()
    }

    fun clearRun() {
        currentRun = null
    }

    suspend fun run(request: RunRequest): Int {
        val scenarioName = request.scenario.name
        // The id joins the scenario name with the store's run timestamp, or with the current time
        // when there is no run.
        val runId = "${scenarioName}_${store.run.value?.timestamp ?: System.currentTimeMillis()}"
        val executor = StepExecutor(request, runId)
        // The collectors are launched in scope rather than as children of this coroutine, so the
        // finally block cancels them explicitly. They receive the caller's job.
        val parentJob = currentCoroutineContext().job
        val streamJob = launchStreamCollector(
            scenarioName = scenarioName,
            lastOutput = executor.lastOutput,
            parentJob = parentJob
        )
        // The event collector starts only when the request has a scan config.
        val logJob = request.scanConfig?.let {
            launchLogCollector(scenarioName, executor.timings, parentJob)
        }
        try {
            val handler = CommandHandler(
                steps = request.steps,
                bindStep = { index, step -> buildStep(request, index, step) },
                label = { step -> stepLabel(step) },
                options = request.executionOptions
            )
            val result = driver.execute(scenarioName, StepSequenceBlock(handler, executor))
            // A FAILED result maps to the saved failure exit code, or to 1 if that is 0. Every
            // other status returns 0.
            return if (result.status == AttemptStatus.FAILED) {
                if (executor.failedExitCode != 0) executor.failedExitCode else 1
            } else {
                0
            }
        } finally {
            // Runs on both normal return and exception, so neither collector outlives the run.
            streamJob.cancel()
            logJob?.cancel()
        }
    }

    private fun launchStreamCollector(
        scenarioName: String,
        lastOutput: AtomicReference<String?>,
        parentJob: Job
    ): Job = scope.launch {
        driver.outputFlow().collect(
            StepOutputCollector(scenarioName, parentJob, this@ScenarioRunner, lastOutput)
        )
    }

    private fun launchLogCollector(
        scenarioName: String,
        timings: StepTimings,
        parentJob: Job
    ): Job = scope.launch {
        FilteredFlow(driver.events)
            .collect(StepEventCollector(scenarioName, parentJob, timings, this@ScenarioRunner))
    }

    private fun buildStep(request: RunRequest, index: Int, step: StepSpec): BindingSpec =
        request.scenario.bindingFor(index, step.id)

    /**
     * Labels given to the CommandHandler are step titles, unlike the executor's StepKeyFactory
     * keys.
     */
    private fun stepLabel(step: StepSpec): String = step.title

    /**
     * Returns a copy of the state with the label added to scanResults, overwriting any earlier
     * entry for it.
     */
    private fun withScanResult(label: String, result: AccessibilityScanResult, state: DeviceSnapshot): DeviceSnapshot =
        state.copy(scanResults = state.scanResults + (label to result))
}
