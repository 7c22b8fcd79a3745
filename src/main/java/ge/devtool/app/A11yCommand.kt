package ge.devtool.app

import ge.devtool.app.a11y.scan.AccessibilityReportStore
import kotlinx.coroutines.job

/**
 * `a11y`: audits the selected device's current screen through the accessibility hook, prints the lines the hook
 * reports (into a run of the run state, keyed by the device) and where the report was saved.
 */
internal suspend fun Commands.a11y(): Int {
    val device = app.deviceManager.selectedDevice().value
    // Without a selected device, the run and its lines are keyed by "a11y".
    val target = device?.serial ?: "a11y"
    val runId = "a11y_${System.currentTimeMillis()}"
    app.runStateStore.startRun(target, emptyList())
    // The app scope's jobs from before the scan, so only the jobs the scan starts are joined
    // below.
    val saving = app.scope.coroutineContext.job.children.toSet()
    val result = app.accessibilityRunHook.runAccessibilityScan("screen", device?.displayName ?: target, target, runId, device)
    // The hook saves the report in the background: wait for it before saying where it is.
    app.scope.coroutineContext.job.children.filter { it !in saving }.forEach { it.join() }
    // Printed before finishRun ends the run.
    app.runStateStore.run.value?.entries?.get(target)?.logLines.orEmpty().forEach(out)
    app.runStateStore.finishRun()
    // A null result exits 1 and prints no report path.
    result ?: return 1
    out("Report saved to ${AccessibilityReportStore.reportFile(runId, "screen")}")
    return 0
}
