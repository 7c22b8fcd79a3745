package ge.devtool.app

import app.coverage.EntryState
import app.coverage.RunOutcome
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** The run key of a draft run from the flow editor. */
private const val EDITOR_RUN_KEY = "__editor_run__"

/**
 * `flow <flowId>` runs the workspace flow on the selected device; `flow --draft <file>` runs the flow text of
 * [file] as the editor does. Waits until the run ends and prints its outcome, its log lines and, on a failure,
 * its exit code and report path.
 */
internal suspend fun Commands.flow(args: List<String>): Int {
    val draft = args.firstOrNull() == "--draft"
    val id = args.getOrNull(if (draft) 1 else 0)
    if (id == null) {
        out("Usage: flow <flowId> | flow --draft <file>")
        return 2
    }
    // Draft runs are stored under the fixed editor key, not under the file name.
    val key = if (draft) EDITOR_RUN_KEY else id
    if (draft) {
        val file = File(id)
        if (!file.isFile) {
            out("No flow file $id")
            return 1
        }
        // A null result means the draft was refused because the device was in use, so nothing is
        // awaited.
        if (app.flowExecutionManager.startDraftRun(file.readText()) {} == null) {
            out("The draft was not run: another run is using the device")
            return 1
        }
    } else {
        if (app.workspace.flows.value.none { it.id == id }) {
            out("Unknown flow: $id")
            return 1
        }
        app.flowExecutionManager.launchUnit(id)
    }
    return printRun(awaitEnd(key))
}

/** Waits until the entry of run [key] has ended and its end has been handled (the run kept when it passed). */
internal suspend fun Commands.awaitEnd(key: String): EntryState = withContext(app.flowThread) {
    // Read on the flow thread, so the entry is seen only after the flow manager has handled its
    // end. Suspends until the entry exists and endedAt is set.
    app.runStateStore.runs.first { it[key]?.let { entry -> entry.endedAt > 0L } == true }.getValue(key)
}

/** Prints [entry]'s outcome and log lines, and its message and report path when it did not pass. */
private fun Commands.printRun(entry: EntryState): Int {
    out("${entry.stepId}: ${entry.outcome}${entry.deviceName?.let { " on $it" }.orEmpty()}")
    entry.logLines.forEach(out)
    // A passed run exits 0 whatever exitCode holds.
    if (entry.outcome == RunOutcome.PASSED) return 0
    if (entry.message.isNotBlank()) out(entry.message)
    entry.reportPath?.let { out("Report: $it") }
    // Exits 1 when the run gave no exit code.
    return entry.exitCode ?: 1
}
