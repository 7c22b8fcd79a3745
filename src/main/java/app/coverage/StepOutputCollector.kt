package app.coverage

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * Folds each line reported for [itemKey] into that entry of the run state, and also into the entry
 * whose key [lastOutput] holds.
 */
internal class StepOutputCollector(
    private val itemKey: String,
    private val job: Job,
    private val scenario: ScenarioRunner,
    private val lastOutput: AtomicReference<String?>,
) : FlowCollector<ItemUpdate> {

    override suspend fun emit(value: ItemUpdate) {
        // Lines for other items are dropped, and so are lines that arrive once the job is no
        // longer active.
        if (value.itemKey != itemKey || !job.isActive) return
        scenario.store.updateRun { snapshot ->
            appendItemLine(itemKey, value, lastOutput, snapshot)
        }
    }

    private fun appendItemLine(
        key: String,
        update: ItemUpdate,
        lastOutput: AtomicReference<String?>,
        snapshot: DeviceSnapshot,
    ): DeviceSnapshot {
        var current = snapshot
        // A missing entry is created empty, so the first line for a key is kept.
        val entry = current.entries[key] ?: EntryState(key)
        current = current.copy(
            entries = current.entries + (
                key to entry.copy(
                    logLines = BoundedLog.appendCapped(entry.logLines, update.line),
                )
                ),
        )
        // The line is also copied into the entry whose key is held in lastOutput, if that entry exists.
        val output = lastOutput.get()
        if (output != null) {
            // When lastOutput names no existing entry, only the item's own entry gets the line.
            val existing = current.entries[output] ?: return current
            current = current.copy(
                entries = current.entries + (
                    output to existing.copy(
                        logLines = BoundedLog.appendCapped(existing.logLines, update.line),
                    )
                    ),
            )
        }
        return current
    }
}
