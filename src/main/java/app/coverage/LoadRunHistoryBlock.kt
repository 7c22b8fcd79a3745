/*
 * Suspend block that loads the mutation run history for the entry's target; the scope goes unused.
 */
package app.coverage

import kotlinx.coroutines.CoroutineScope

internal class LoadRunHistoryBlock(
    private val entry: MutationHistoryView,
    private val manager: MutationRunManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.loadRunHistory(entry.targetId)
    }
}
