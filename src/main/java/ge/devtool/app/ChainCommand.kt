package ge.devtool.app

import app.coverage.RunOutcome
import app.coverage.ScanConfig
import app.coverage.StepKeyFactory

/**
 * `chain <chainId>`: runs the workspace chain on the selected device, then prints each slot's outcome, logs and
 * accessibility result, the chain's outcome and the run record that the run history keeps.
 */
internal suspend fun Commands.chain(args: List<String>): Int {
    val id = args.firstOrNull() ?: return 2.also { out("Usage: chain <chainId>") }
    val entry = app.workspace.chains.value.firstOrNull { it.id == id } ?: return 1.also { out("Unknown chain: $id") }
    val device = app.deviceManager.selectedDevice().value ?: return 1.also { out("No device selected.") }
    out("Chain \"${entry.name}\" on ${device.displayName}")
    // Never cancelled from this command, because the check always answers false.
    app.chainRunManager.runChain(id, entry, { false }, ScanConfig(device))
    // The chain state this run left in the store. Null means no chain state was stored.
    val state = app.runStateStore.chain.value ?: return 1.also { out("The chain did not run.") }
    entry.stepRefs.forEachIndexed { i, ref ->
        val key = StepKeyFactory.stepKey(i, ref)
        out("Slot ${i + 1} ${app.chainRunManager.slotName(ref)}: ${state.stepOutcomes[key]}")
        state.stepLogs[key].orEmpty().forEach { out("  $it") }
        state.results[key]?.let { out("  ${describe(it)}") }
    }
    out("Chain ${entry.name}: ${state.outcome}")
    // The latest record for this chain id. It comes from an earlier run if this run recorded none.
    app.runScheduler.runs.value.lastOrNull { it.targetName == id }?.let {
        out("Recorded ${it.kind} ${it.targetName}: ${it.outcome}${it.failedElementLabel?.let { l -> ", failed slot: $l" } ?: ""}")
    }
    // Every outcome other than PASSED exits 1.
    return if (state.outcome == RunOutcome.PASSED) 0 else 1
}
