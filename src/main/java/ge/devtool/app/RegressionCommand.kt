package ge.devtool.app

import app.coverage.DeviceKey
import app.coverage.KeyFactory
import app.coverage.PlanRequest
import ge.devtool.app.model.RunResult
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/** The run key under which the regression suite logs its lanes' lines. */
private const val SUITE_RUN_KEY = "__parallel_run__"

/**
 * `regression [--devices S1,S2] [--retries N] [--fail-fast] <pipeline:ID | chain:ID>...` runs the items as a
 * regression suite on the chosen online devices (all online ones by default) and waits until it ends. Prints the
 * lanes' lines, each lane ending with its exit code, each item's outcome per device, and the aggregate with its
 * case outcomes.
 */
internal suspend fun Commands.regression(args: List<String>): Int {
    // Prints the usage and gives exit code 2.
    val usage = { 2.also { out("Usage: regression [--devices S1,S2] [--retries N] [--fail-fast] <pipeline:ID | chain:ID>...") } }
    var serials = emptyList<String>()
    var retries = 0
    var failFast = false
    val selections = mutableListOf<Pair<DeviceKey, String>>()
    val rest = args.iterator()
    while (rest.hasNext()) {
        val arg = rest.next()
        when {
            // --devices or --retries as the last argument has no value and falls to the else
            // branch, where it is parsed as a selection.
            arg == "--devices" && rest.hasNext() -> serials = rest.next().split(',').filter { it.isNotBlank() }
            arg == "--retries" && rest.hasNext() -> retries = rest.next().toIntOrNull() ?: return usage()
            arg == "--fail-fast" -> failFast = true
            else -> selections += (DeviceKey.entries.firstOrNull { arg.startsWith("${it.name.lowercase()}:") } ?: return usage()) to
                arg.substringAfter(':')
        }
    }
    if (selections.isEmpty()) return usage()
    // Only the first unknown id is reported; any kind but PIPELINE is looked up among the chains.
    selections.firstOrNull { (kind, id) ->
        val ids = if (kind == DeviceKey.PIPELINE) app.workspace.pipelines.value.map { it.id } else app.workspace.chains.value.map { it.id }
        id !in ids
    }?.let { (kind, id) -> return 1.also { out("Unknown ${kind.name.lowercase()}: $id") } }
    val known = app.deviceManager.devices().value
    // Empty when --devices is not given; the first unknown serial ends the command with 1.
    val devices = serials.map { serial -> known.firstOrNull { it.serial == serial } ?: return 1.also { out("Unknown device: $serial") } }

    val runner = app.parallelRunner
    val keys = selections.map { (kind, id) -> KeyFactory.create(kind, id) }
    // Taken before the start, so the completion wait below skips events older than this run.
    val since = System.currentTimeMillis()
    if (!runner.startRun(PlanRequest(selections, devices, retries = retries, failFast = failFast, order = keys))) {
        out("A regression suite is already running")
        return 1
    }
    // The run has ended once its entry is stamped (or failed before it started) or its window is closed.
    combine(app.runStateStore.runs, runner.state) { runs, state -> state.windowStart != null || (runs[SUITE_RUN_KEY]?.endedAt ?: 0L) > 0L }
        .first { it }
    // No suite start means the run failed before starting; its entry's message says why.
    if (runner.state.value.suiteRunStart == null) {
        out(app.runStateStore.runs.value[SUITE_RUN_KEY]?.message ?: "The regression suite did not start")
        return 1
    }
    val completed = app.suiteCompleted.first { it.timestamp >= since }
    app.runStateStore.runs.value[SUITE_RUN_KEY]?.logLines?.forEach(out)
    val state = runner.state.value
    state.windowLabel?.let { out("Stopped: \"$it\" failed (stop on first failure)") }
    for (key in keys) {
        val statuses = state.statuses[key].orEmpty()
        if (statuses.isEmpty()) out("$key: not run")
        statuses.forEach { (serial, status) -> out("$key on $serial: $status") }
    }
    out("Suite: ${completed.result} (${completed.passedCount} passed, ${completed.failedCount} failed)")
    completed.outcomes.forEach { case ->
        val error = case.error?.let { " — $it" }.orEmpty()
        out("  ${case.status}  ${case.subjectName} on ${case.reason ?: case.resultPlatform ?: "?"}, attempt ${case.attempt}$error")
    }
    // Exit code 0 only for a passed suite.
    return if (completed.result == RunResult.PASSED) 0 else 1
}
