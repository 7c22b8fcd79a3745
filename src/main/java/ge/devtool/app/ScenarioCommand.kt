package ge.devtool.app

import app.coverage.ScanConfig
import ge.devtool.app.a11y.model.AccessibilityScanResult

/**
 * `scenario <pipelineId>`: runs the workspace scenario on the selected device as a chain slot runs it, then prints
 * the scenario's log lines, each step's outcome (with its accessibility result) and the exit code.
 */
internal suspend fun Commands.scenario(args: List<String>): Int {
    val id = args.firstOrNull() ?: return 2.also { out("Usage: scenario <pipelineId>") }
    val pipeline = app.workspace.pipelines.value.firstOrNull { it.id == id }
        ?: return 1.also { out("Unknown scenario: $id") }
    val device = app.deviceManager.selectedDevice().value ?: return 1.also { out("No device selected.") }
    out("Scenario \"${pipeline.name}\" on ${device.displayName}")
    val result = app.runScenario(pipeline, ScanConfig(device))
    result.rawLogs.forEach { out("  $it") }
    // Step entries are keyed "<index>:<name>" with a zero-based index, e.g. "0:Login" prints as
    // "Step 1 Login"; the entry named after the pipeline is not a step and is skipped.
    val run = app.runStateStore.runIndexFlow.value[device.serial]
    run?.entries?.filterKeys { it != pipeline.name }?.forEach { (key, entry) ->
        out("Step ${key.substringBefore(':').toInt() + 1} ${key.substringAfter(':')}: ${entry.outcome}${entry.message.takeIf { it.isNotEmpty() }?.let { " — $it" } ?: ""}")
        run.scanResults[key]?.let { out("  ${describe(it)}") }
    }
    out("Exit code: ${result.exitCode}")
    // The scenario's exit code is the command's own.
    return result.exitCode
}

/** One line for an accessibility result: score, WCAG level and the findings by severity. */
internal fun describe(result: AccessibilityScanResult): String =
    "♿ ${result.complianceScore}% ${result.wcagLevel.title}, ${result.findings.size} findings " +
        "(critical ${result.critical}, high ${result.high}, medium ${result.medium}, low ${result.low})"
