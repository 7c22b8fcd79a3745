/*
 * Persists a list of RunRecord as run_history.json through a ConfigStore, in the data directory by
 * default or in a per-project directory. load reads through the store, while every write goes
 * through saveAsync. append does not read the store: the caller passes the current list and should
 * keep the capped list it returns as the next input.
 */
package app.coverage

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import kotlinx.serialization.builtins.ListSerializer

class RunHistoryRepository(
    private val store: ConfigStore<List<RunRecord>> = ConfigStore(
        "run_history.json",
        ListSerializer(RunRecord.serializer()),
        emptyList(),
        AppPaths.dataDir
    )
) {

    fun load(): List<RunRecord> = store.load()

    fun append(records: List<RunRecord>, record: RunRecord, maxEntries: Int): List<RunRecord> {
        // With maxEntries 3, the list [a, b, c] plus d becomes [b, c, d].
        val updated = (records + record).takeLast(maxEntries)
        store.saveAsync(updated)
        return updated
    }

    fun save(records: List<RunRecord>) {
        store.saveAsync(records)
    }

    fun clear() {
        store.saveAsync(emptyList())
    }

    companion object {
        fun forDirectory(name: String): RunHistoryRepository {
            // Creates the project directory before the store is pointed at it.
            val dir = AppPaths.projectDir(name).apply { mkdirs() }
            return RunHistoryRepository(
                ConfigStore(
                    "run_history.json",
                    ListSerializer(RunRecord.serializer()),
                    emptyList(),
                    dir
                )
            )
        }
    }
}
