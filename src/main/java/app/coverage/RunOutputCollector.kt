package app.coverage

import kotlinx.coroutines.flow.FlowCollector

/**
 * Folds each streamed [ItemUpdate] into its step entry: merges [ItemUpdate.line] into `lines`,
 * appends a new [ItemUpdate.index] to `indices` unless it repeats the current tail, and sets the
 * restart flag from [ItemUpdate.reset]; an indexed update without a reset clears it.
 */
internal class RunOutputCollector(private val manager: FlowExecutionManager, private val logLines: LogLineList) :
    FlowCollector<ItemUpdate> {
        /**
         * The entry is rewritten inside updateStep, so each update is applied to the entry as it
         * stands at that moment.
         */
        override suspend fun emit(value: ItemUpdate) =
            manager.eventLog.updateStep(value.itemKey) { applyOutput(value, logLines, it) }
    private companion object {
        /**
         * Only the tail is compared. Indices [2, 5] stay [2, 5] on index 5, become [2, 5, 7] on 7,
         * and become [2, 5, 2] on 2.
         */
        internal fun applyOutput(item: ItemUpdate, logLines: LogLineList, entry: EntryState): EntryState =
            entry.copy(
                logLines = logLines.updateLine(entry.logLines, item.lineKey, item.line),
                indices = item.index?.takeIf { it != entry.indices.lastOrNull() }?.let { entry.indices + it } ?: entry.indices,
                restartable = when {
                    // A reset wins over an index sent in the same update.
                    item.reset -> true
                    item.index != null -> false
                    else -> entry.restartable
                },
            )
    }
}
