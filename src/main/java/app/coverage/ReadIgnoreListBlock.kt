/*
 * A suspend block that returns the store's ignore list; the given coroutine scope is unused.
 */
package app.coverage

import kotlinx.coroutines.CoroutineScope

internal class ReadIgnoreListBlock(
    private val store: ProjectCoverageStore,
) : suspend (CoroutineScope) -> Config {
    override suspend fun invoke(scope: CoroutineScope): Config = store.readIgnoreList()
}
