package ge.devtool.app

import app.coverage.RunAnalyzer
import app.coverage.RunHistoryEntry
import app.coverage.RunOutcome
import java.text.SimpleDateFormat
import java.util.Date

/**
 * `history [target] [--clear]`: the statistics of all kept runs, or one target's runs and the verdict on them;
 * with --clear, removes those runs.
 */
internal suspend fun Commands.history(args: List<String>): Int {
    val scheduler = app.runScheduler
    // The first argument that is not --clear is the target, whether --clear comes before or after
    // it.
    val target = args.firstOrNull { it != "--clear" }
    if ("--clear" in args) {
        if (target == null) scheduler.clearRuns().also { out("Cleared the run history.") }
        else out("Removed ${scheduler.removeRuns(target).size} runs of $target.")
        return 0
    }
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val time = { ms: Long -> format.format(Date(ms)) }
    if (target == null) {
        val stats = scheduler.stats.value
        out("Runs: ${stats.totalRuns}  passed: ${stats.passCount}  failed: ${stats.failCount}  pass rate: ${stats.globalPassRate}%  average duration: ${stats.avgDuration} ms")
        // %+d always prints the sign, e.g. +5 or -3.
        out("Change since the previous window: pass rate ${"%+d".format(stats.passRateDelta)}%, duration ${"%+d".format(stats.durationDelta)} ms")
        out(stats.flipTrend?.let { "Flakiest: ${it.key} (${it.pass} passed, ${it.fail} failed, flip rate ${it.rate}%)" } ?: "Flakiest: none")
        return 0
    }
    // Exit code 1 when the target has no kept runs, so a script can tell an unknown or empty
    // target from a listing.
    val runs = scheduler.runs.value.filter { it.targetName == target }
    if (runs.isEmpty()) {
        out("No runs of $target.")
        return 1
    }
    // One line per run; the device and commit print blank when unknown.
    runs.forEach { out("${time(it.timestamp)}  ${it.outcome}  ${it.durationMs} ms  ${it.deviceName.orEmpty()}  ${it.gitCommit.orEmpty()}") }
    // RunAnalyzer judges a history of passes and failures: the other outcomes (skipped, stopped, …) are left out.
    val entries = runs.filter { it.outcome == RunOutcome.PASSED || it.outcome == RunOutcome.FAILED }.map {
        RunHistoryEntry(it.timestamp, it.durationMs, it.outcome == RunOutcome.PASSED, it.deviceName, it.errorMessage, it.gitCommit, it.gitBranch)
    }
    out(RunAnalyzer.describe(RunAnalyzer.summarize(entries), time))
    return 0
}
