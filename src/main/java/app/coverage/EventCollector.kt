package app.coverage

import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes each per-item [ItemUpdate] event from the agent to the matching
 * run's [EntryState.logLines], prefixing lines with the run's label.
 */
internal class EventCollector(private val runner: LaneRunner) :
    FlowCollector<ItemUpdate> {
    override suspend fun emit(value: ItemUpdate) {
        // Events for items without an active run are dropped.
        val entry = runner.activeRuns[value.itemKey] ?: return
        // For example, label "Android" and line "ok" give "[Android] ok".
        val label = "[${entry.label}] ${value.line}"
        runner.store.updateStep(entry.sessionId) { e -> applyLabel(label, e) }
    }

    private fun applyLabel(label: String, entry: EntryState) =
        entry.copy(logLines = BoundedLog.appendCapped(entry.logLines, label))
}
