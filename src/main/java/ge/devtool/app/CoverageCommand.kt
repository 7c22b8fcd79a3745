package ge.devtool.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * `coverage [--run]` reads how much of the project the recorded runs, checks and replays cover: the screens,
 * the summary, how many flows are covered and which are missing. With `--run` it first runs each flow with
 * recording on through the coverage queue, which skips a part while the device is busy.
 */
internal suspend fun Commands.coverage(args: List<String>): Int {
    val items = app.coverageItems()
    if ("--run" in args) {
        app.projectCoverage.enqueue(items.map { it.id })
        // Waits until names is empty before checking which items got a run.
        app.projectCoverage.names.first { it.isEmpty() }
        // Only entries with a coverage tag are awaited, since awaitEnd suspends until the entry
        // exists and has ended.
        items.filter { app.runStateStore.runs.value[it.id]?.coverageTag != null }.forEach { awaitEnd(it.id) }
    }
    // The result is built on Dispatchers.IO rather than the caller's thread.
    val result = withContext(Dispatchers.IO) {
        app.projectCoverageReader.buildResult(items, app.mutationRunManager.loadIgnoreList())
    }
    out("Covered ${result.unitsCovered} of ${items.size} flows")
    result.screens.flatMap { it.items }.forEach { screen ->
        val paths = screen.item.body.files.mapNotNull { it.path }
        out("  ${screen.name}: screen ${screen.item.name} (${paths.joinToString()})")
    }
    // The paths are listed sorted after a colon. When there are none, only the count is printed.
    out("Summary: ${result.summary.paths.size} paths covered${result.summary.paths.sorted().joinToString(", ", ": ").takeIf { result.summary.paths.isNotEmpty() }.orEmpty()}")
    out("Missing: ${result.missing.joinToString { it.name }.ifEmpty { "none" }}")
    return 0
}
