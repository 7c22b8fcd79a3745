/*
 * Suspend block that saves one ignore entry's id and value through the coverage store and returns
 * the store's Boolean result.
 */
package app.coverage

import kotlinx.coroutines.CoroutineScope

internal class AddIgnoreEntryBlock(
    private val store: ProjectCoverageStore,
    private val entry: IgnoreEntry,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = store.saveIgnoreEntry(entry.id, entry.value)
}
