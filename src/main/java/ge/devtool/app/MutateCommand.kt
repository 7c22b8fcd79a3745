/*
 * Runs a mutation check from the command line through the mutation run manager. First it opens a
 * setup: a chain gets rows built from its units, and a flow gets a step count. Then it loads the
 * target's history, starts the check, and waits for whichever comes first, a setup error or the
 * end of the run. The finished run state is printed with printMutationCheck, printMutationItem and
 * outcomeMark, which the checks command also uses. The setup state must already exist when it is
 * read for startCheck, and the history must finish loading before the check starts.
 */
package ge.devtool.app

import app.coverage.CheckItem
import app.coverage.CheckKind
import app.coverage.Diagnostic
import app.coverage.FlowStepCounter
import app.coverage.MutationDefaultsStore
import app.coverage.MutationDevices
import app.coverage.MutationRunState
import app.coverage.MutationUnitRow
import app.coverage.RunConfig
import app.coverage.platformLabel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.withTimeoutOrNull
import sun.misc.Signal

/**
 * `mutate <flowId | chain:ID> [--devices S1,S2]`: a mutation check of a flow or a chain on the chosen devices (else
 * the selected one), waited for until it ends; Ctrl+C cancels it. Prints its counts, its breaks and its history entry.
 */
internal suspend fun Commands.mutate(args: List<String>): Int {
    // With no arguments it prints the usage and returns 2; `also` runs the print and keeps 2 as
    // the result.
    val target = args.firstOrNull() ?: return 2.also { out("Usage: mutate <flowId | chain:ID> [--devices S1,S2]") }
    val manager = app.mutationRunManager
    // This is non-null only when the prefix was really there: "chain:ab" gives "ab", while "ab" is
    // left unchanged by removePrefix and then dropped by takeIf.
    val chainId = target.removePrefix("chain:").takeIf { it != target }
    if (chainId != null) {
        val chain = app.workspace.chains.value.firstOrNull { it.id == chainId } ?: return 1.also { out("No chain $chainId") }
        // Units are grouped by label, falling back to name, and each row sums the step counts of
        // its group's flow texts. If findChain finds nothing, the setup gets no rows.
        val rows = app.chainRunRequester.findChain(chainId)?.units.orEmpty().groupBy { it.label ?: it.name }
            .map { (name, units) -> MutationUnitRow(name, units.sumOf { FlowStepCounter.countSteps(it.flowText) }) }
        manager.updateSetup(chainId, chain.name, rows, chain = true)
    } else {
        val flow = app.workspace.flows.value.firstOrNull { it.id == target } ?: return 1.also { out("No flow $target") }
        manager.openSetup(flow.id, flow.title, FlowStepCounter.countSteps(flow.path))
    }
    // Both setup branches are relied on to leave a setup state; checkNotNull throws if it is still
    // null.
    val request = checkNotNull(manager.setupState.value)
    // `--devices S1,S2` gives [S1, S2]. Serials that match no known device are dropped without an
    // error. With the flag absent or missing its value, the selected device is used, or no device
    // at all when none is selected.
    val serials = args.indexOf("--devices").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.split(",") }
    val devices = serials?.let { s -> app.deviceManager.devices().value.filter { it.serial in s } }
        ?: listOfNotNull(app.deviceManager.selectedDevice().value)
    if (request.defaults.remember) MutationDefaultsStore.save(request.defaults)
    // The target's history is open, so the check shows in it once saved.
    manager.startRun(request.flowId, request.flowName, CheckKind.MUTATION)
    // Waits until the target's history has finished loading, so the new check does not race the
    // load.
    manager.selectedRun.first { it?.loading == false }
    // Ctrl+C cancels the check instead of ending the program.
    val interrupt = Signal("INT")
    // Signal.handle returns the handler it replaces; runCatching turns a refused install into
    // null. In that case the check still runs without Ctrl+C handling, and finally restores
    // nothing.
    val previous = runCatching { Signal.handle(interrupt) { manager.cancelRun() } }.getOrNull()
    try {
        manager.startCheck(request, MutationDevices.groupByPlatform(devices, emptyMap()), RunConfig())
        // The first value wins. A setup error string ends the wait with that error, and the run
        // state leaving isRunning yields null. A run state that is still null does not pass the
        // filter.
        val error = merge(
            manager.setupState.mapNotNull { it?.error },
            manager.runState.filter { it?.isRunning == false }.map { null },
        ).first()
        if (error != null) return 1.also { out(error) }
        val run = checkNotNull(manager.runState.value)
        printMutationCheck(run)
        run.reports.forEach { printMutationItem(it) }
        // Finished breaks are printed in the reverse of their stored order.
        run.finished.asReversed().forEach { out("${outcomeMark(it.outcome)} ${it.operator} ${it.target} — ${it.detail}") }
        run.lanes.forEach { out("Lane ${it.label} (${platformLabel(it.platform)}): ${it.marks.size} of ${it.planned} breaks") }
        // Waits up to 10 s for a saved check with this run key to appear in the selected history;
        // on timeout, saved is null.
        val saved = withTimeoutOrNull(10_000) {
            manager.selectedRun.first { view -> view?.checks.orEmpty().any { it.runKey == run.runKey } }
        }
        out(saved?.let { "Saved in the mutation history of ${run.targetId} as ${run.runKey} (check ${it.checks.size})" }
            ?: "The check couldn't be kept in the mutation history.")
        manager.dismissCheck()
        // Only the DONE phase gives 0; a cancelled run, or any other phase, gives 1.
        return if (run.phase == MutationRunState.RunPhase.DONE) 0 else 1
    } finally {
        // Runs on every exit path, including the early error return, so the earlier INT handler is
        // back in place after the command.
        previous?.let { Signal.handle(interrupt, it) }
    }
}

/** The head of a check: its target, devices, end, counts and error. */
internal fun Commands.printMutationCheck(run: MutationRunState) {
    out("Mutation check of ${run.flowName} on ${run.deviceLabel}: ${run.phase}")
    out("Total ${run.total} · caught ${run.caught} · survived ${run.survived} · inconclusive ${run.inconclusive}")
    run.error?.let { out("⊘ $it") }
}

/** One part's line: its name, platform and counts. */
internal fun Commands.printMutationItem(item: CheckItem) =
    out("${item.name} (${item.key.name}): caught ${item.counts.critical} · survived ${item.counts.high} · inconclusive ${item.counts.medium}" +
        item.error?.let { " ⊘ $it" }.orEmpty())

/**
 * The when is exhaustive over Diagnostic, so adding an outcome breaks compilation here until it
 * gets a mark.
 */
internal fun outcomeMark(outcome: Diagnostic): String = when (outcome) {
    Diagnostic.CAUGHT -> "✅ caught:"
    Diagnostic.SURVIVED -> "❌ survived:"
    Diagnostic.INCONCLUSIVE -> "⊘ inconclusive:"
}
