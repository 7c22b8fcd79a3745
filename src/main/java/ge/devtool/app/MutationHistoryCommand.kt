/*
 * Lists, repairs and tunes saved mutation checks through the mutation run manager. checks loads a
 * target's history the way mutate does, lists every saved check, and rebuilds the last one with
 * openCheck to print its results and suggested steps. fix rebuilds the last entry that
 * mutationHistory holds for the target and applies that entry's suggested commands. ignore reads
 * the ignore list or adds one entry to it. openCheck closes any open check before opening an
 * entry, because it then takes the next non-null open check.
 */
package ge.devtool.app

import app.coverage.CheckKind
import app.coverage.CheckReport
import app.coverage.FixStep
import app.coverage.IgnoreEntry
import app.coverage.MutationRunState
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** `checks <targetId>`: the target's saved checks, and the latest rebuilt from its report file. */
internal suspend fun Commands.checks(args: List<String>): Int {
    // The chain prefix is stripped, so "chain:X" and "X" both query X.
    val target = args.firstOrNull()?.removePrefix("chain:") ?: return 2.also { out("Usage: checks <targetId>") }
    app.mutationRunManager.startRun(target, target, CheckKind.MUTATION)
    // The predicate only matches a non-null view, so the `!!` cannot fail.
    val checks = app.mutationRunManager.selectedRun.first { it?.loading == false }!!.checks
    if (checks.isEmpty()) return 1.also { out("No saved checks of $target.") }
    out("Checks of $target:")
    // Missing counts show as 0. The critical, high and medium counters hold the caught, survived
    // and inconclusive numbers.
    checks.forEach { out("  ${it.runKey}  ${it.end}  total ${it.totalCount} · caught ${it.counts?.critical ?: 0} · survived ${it.counts?.high ?: 0} · inconclusive ${it.counts?.medium ?: 0}") }
    // The last saved check is the one that is rebuilt and printed in detail.
    val run = openCheck(checks.last())
    out("Latest:")
    printMutationCheck(run)
    run.reports.forEach { item ->
        printMutationItem(item)
        item.results.forEach { out("  ${outcomeMark(it.outcome)} ${it.mutation.info.kind}${it.info.caughtIn?.let { c -> " — caught in $c" }.orEmpty()}") }
        item.fixSteps.forEach { out("  Suggested after step ${it.index}: ${it.command}") }
    }
    return 0
}

/** `ignore [<id> <value>]`: prints the project's ignore list, or adds [args] to it. */
internal suspend fun Commands.ignore(args: List<String>): Int {
    if (args.size == 2) {
        // On failure, ignore returns 1 with the failure's message. The lambda names its parameter
        // `_` because `it` already means the throwable.
        app.mutationRunManager.addToIgnoreList(IgnoreEntry(args[0], args[1])).onFailure { return 1.also { _ -> out(it.message.orEmpty()) } }
        out("Added ${args[0]} = ${args[1]} to the ignore list.")
        return 0
    }
    // Any argument count other than 0 or 2 prints the usage.
    if (args.isNotEmpty()) return 2.also { out("Usage: ignore [<id> <value>]") }
    val ignored = app.mutationRunManager.loadIgnoreList().ignored
    if (ignored.isEmpty()) out("The ignore list is empty.")
    ignored.forEach { (id, value) -> out("$id = $value") }
    return 0
}

/** `fix <targetId> <item> <step>`: puts the latest check's suggested steps for [item] into its flow after step [step]. */
internal suspend fun Commands.fix(args: List<String>): Int {
    // A missing or non-numeric third argument gives the usage. Once index 2 exists, args[0] and
    // args[1] are present too.
    val step = args.getOrNull(2)?.toIntOrNull() ?: return 2.also { out("Usage: fix <targetId> <item> <step>") }
    val report = app.mutationHistory.entriesFor(args[0]).lastOrNull() ?: return 1.also { out("No saved checks of ${args[0]}.") }
    val run = openCheck(report)
    val item = run.reports.firstOrNull { it.name == args[1] }
        ?: return 1.also { out("No item ${args[1]} in the check; its items: ${run.reports.joinToString { it.name }}") }
    // Duplicate commands from several fix steps are added once, and every command goes after the
    // same step.
    val commands = item.fixSteps.map { it.command }.distinct()
    if (commands.isEmpty()) return 1.also { out("The check suggests no step for ${item.name}.") }
    for (command in commands) {
        // Stops at the first failure; commands applied before it stay in the flow.
        app.mutationRunManager.applyFixStep(run, item, FixStep(step, command)).onFailure { return 1.also { _ -> out(it.message.orEmpty()) } }
        out("Added after step $step: $command")
    }
    // The unit's flow is found by id or title and its path is printed. getValue and first both
    // throw when nothing matches.
    val unit = run.unitSources.getValue(item.name).unitId
    out(app.workspace.flows.value.first { it.id == unit || it.title == unit }.path)
    return 0
}

/** The check behind [report], rebuilt by the mutation manager from its report file. */
private suspend fun Commands.openCheck(report: CheckReport): MutationRunState {
    // Closing first keeps filterNotNull().first() from returning a check that was already open.
    app.mutationRunManager.closeOpenCheck()
    app.mutationRunManager.openHistoryEntry(report)
    return app.mutationRunManager.openCheck.filterNotNull().first()
}
