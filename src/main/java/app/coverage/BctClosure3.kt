package app.coverage

import kotlinx.coroutines.CoroutineScope

internal class BctClosure3(
    private val entry: MutationHistoryView,
    private val manager: MutationRunManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.loadRunHistory(entry.targetId)
    }
}
