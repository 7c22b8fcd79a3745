package app.coverage

/**
 * Runs the pipeline of a chain slot as one scenario run on the device of the current scan
 * ([ScenarioRunner.currentRun]): seeds the live run in [stateStore], runs the steps through
 * [scenarioRunner] and returns the run's logs, error and exit code. [stateStore] must be the
 * store [scenarioRunner] writes to; the steps' flows come from [source].
 */
internal class PipelineRunner(
    private val stateStore: RunStateStore,
    private val scenarioRunner: ScenarioRunner,
    private val source: DeviceSource,
) {
    /** The driver session a slot started in; retries of the slot go back to it through [reattach]. */
    class SlotSession(val handle: StepHandle?)

    /** One run of a slot's pipeline: its log lines, the failed step's error (null on pass) and exit code (0 = passed). */
    data class AttemptRun(val rawLogs: List<String>, val error: String?, val exitCode: Int)

    /** At the start of a slot: attaches to the driver's current session. */
    suspend fun attach(): SlotSession = SlotSession(scenarioRunner.driver.attach())

    /** Before a retry: goes back to the session of [result]; no-op without one. */
    suspend fun reattach(result: SlotSession?) {
        if (result != null) scenarioRunner.driver.reattach(result.handle)
    }

    /**
     * Returns exit code 1 when there is no device, otherwise the runner's code. The live run is
     * finished even if the run throws.
     */
    suspend fun runAttempt(launch: ChainSlotLaunch): AttemptRun {
        val pipeline = launch.pipeline
        val config = scenarioRunner.currentRun ?: run {
            val error = "No device to run \"${pipeline.name}\" on"
            return AttemptRun(listOf("✕ $error"), error, 1)
        }
        val device = config.device
        val (steps, bindings) = buildSteps(pipeline, launch.slotClearState)
        // The bindings are replaced by the re-keyed ones so they line up with steps that now
        // include argument flows.
        val request = RunRequest(
            scenario = pipeline.copy(bindings = bindings),
            steps = steps,
            platform = device.platform,
            device = device,
            fallbackId = AppIdResolver.resolveAppId(steps.map { it.path }, device.platform, null, ""),
            scanConfig = config,
        )
        // Started before the try, so finishRun is not reached if startRun itself throws.
        stateStore.startRun(device.serial, steps)
        // A new run scans its first screen even when an earlier run ended on it.
        scenarioRunner.reporter.resetLastScreen()
        try {
            val exitCode = scenarioRunner.run(request)
            // The entries are read before finishRun runs in the finally.
            val entries = stateStore.run.value?.entries.orEmpty()
            // Picks the first step, in step order, whose entry is FAILED.
            val failed = steps.indices.firstNotNullOfOrNull { i ->
                entries[StepKeyFactory.stepKey(i, steps[i].id)]?.takeIf { it.outcome == RunOutcome.FAILED }
            }
            // Falls back to the exit code when no failed step has a message, e.g. "Exit code: 2".
            val error = if (exitCode == 0) null else failed?.message?.takeIf { it.isNotEmpty() } ?: "Exit code: $exitCode"
            // The logs are those of the entry keyed by the pipeline name, or none if there is no
            // such entry.
            return AttemptRun(entries[pipeline.name]?.logLines.orEmpty(), error, exitCode)
        } finally {
            stateStore.finishRun()
        }
    }

    /**
     * The pipeline's steps with its argument flows inserted before their positions, and the step
     * bindings re-keyed to the new positions (argument flows get default settings). With
     * [clearState] the first step clears the app state.
     */
    private fun buildSteps(pipeline: Pipeline, clearState: Boolean): Pair<List<StepSpec>, Map<Int, BindingSpec>> {
        val flows = source.flows.value
        val selected = pipeline.selectSteps(flows)
        // Argument flows missing from source are dropped. Positions are clamped to
        // 0..selected.size, so a position past the end appends the flow.
        val extras = pipeline.arguments.mapNotNull { arg ->
            flows.firstOrNull { it.id == arg.stepId }?.let { arg.position.coerceIn(0, selected.size) to it }
        }
        val steps = mutableListOf<StepSpec>()
        val bindings = mutableMapOf<Int, BindingSpec>()
        // The loop runs to selected.size inclusive, so extras at the end position are added before
        // the break.
        for (i in 0..selected.size) {
            extras.filter { it.first == i }.forEach { steps += it.second }
            val step = selected.getOrNull(i) ?: break
            // Bindings are keyed by position in the merged list. Example: one extra at 0 and two
            // steps put the bindings at 1 and 2, and index 0 keeps the defaults.
            bindings[steps.size] = pipeline.bindingFor(i, step.id)
            steps += step
        }
        if (clearState && steps.isNotEmpty()) {
            // Only the first merged step clears the state, even when that step is an argument
            // flow.
            bindings[0] = (bindings[0] ?: BindingSpec()).copy(clearState = true)
        }
        return steps to bindings
    }
}
