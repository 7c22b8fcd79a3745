package app.coverage

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Rolling per-project log of mutation sessions, stored in
 * `mutation_history.json`. Only the newest [maxEntries] entries per project
 * are kept. All reads and writes happen under a single lock.
 */
class MutationHistory(
    private val store: ConfigStore<Map<String, List<CheckReport>>>,
    private val maxEntries: Int = 50,
) {
    /**
     * Every public method holds this lock, so the first load and the read-modify-write in add and
     * removeFor never interleave.
     */
    private val lock = Any()

    /** Guarded by [lock]. */
    private var loaded = false

    /** Load the backing map from disk on first access, then use the cached value. */
    private fun map(): Map<String, List<CheckReport>> {
        // Callers must hold lock. Only the first call reads the file; later calls return the
        // store's in-memory value.
        if (!loaded) {
            loaded = true
            return store.load()
        }
        return store.value
    }

    /** Entries for a given [project], oldest first. */
    fun entriesFor(project: String): List<CheckReport> = synchronized(lock) {
        map()[project].orEmpty()
    }

    /**
     * Projects appear in map order, so the combined list is not sorted by time.
     */
    fun getAll(): List<CheckReport> = synchronized(lock) {
        map().values.flatten()
    }

    /**
     * Across all projects, the entry with the latest [CheckReport.startedAtMs] among
     * those without [CheckReport.finishedAt] and with a positive
     * [CheckReport.totalCount], or null.
     */
    fun latest(): CheckReport? = synchronized(lock) {
        map().values.flatten()
            .filter { it.finishedAt == null && it.totalCount > 0 }
            .maxByOrNull { it.startedAtMs }
    }

    fun add(entry: CheckReport) = synchronized(lock) {
        val current = map()
        // History is keyed by targetId, so entriesFor must be called with that same id.
        val project = entry.targetId
        val existing = current[project].orEmpty()
        // Appending and then taking the last maxEntries drops the oldest entries: 50 stored plus
        // one keeps the newest 50.
        store.save(current + (project to (existing + entry).takeLast(maxEntries)))
    }

    /** Drop [project]'s history outright. Returns the removed entries. */
    fun removeFor(project: String): List<CheckReport> = synchronized(lock) {
        val current = map()
        val removed = current[project].orEmpty()
        // Skips the write when the project has no entries, so removing an unknown project leaves
        // the file alone.
        if (removed.isNotEmpty()) {
            store.save(current - project)
        }
        removed
    }

    companion object {
        private fun make(file: File): MutationHistory = MutationHistory(
            ConfigStore(
                file = "mutation_history.json",
                serializer = MapSerializer(String.serializer(), ListSerializer(CheckReport.serializer())),
                default = emptyMap(),
                dataDir = file,
            ),
        )

        fun forName(name: String) = make(AppPaths.projectDir(name))

        fun forDataDir() = make(AppPaths.dataDir)
    }
}
