/*
 * Keeps a list of FlowRun records per name, persisted through one ConfigStore as a single map from
 * name to runs, with each list capped at maxEntries. Every public method holds the same lock,
 * reads the map through loadCache, and writes the whole updated map back with save. append and
 * clear return the runs they dropped.
 */
package app.coverage

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class FlowRunHistory(
    private val store: ConfigStore<Map<String, List<FlowRun>>>,
    private val maxEntries: Int = 50
) {

    private val lock = Any()
    /**
     * Read and set only while holding lock, so the disk load happens on the first access alone.
     */
    private var loaded = false

    fun entriesFor(name: String): List<FlowRun> = synchronized(lock) { loadCache()[name] ?: emptyList() }

    // Returns the runs that were pushed out by the maxEntries limit.
    fun append(flowRun: FlowRun): List<FlowRun> {
        return synchronized(lock) {
            val cache = loadCache()
            val entries = cache[flowRun.name].orEmpty() + flowRun
            val retained = entries.takeLast(maxEntries)
            store.save(cache + (flowRun.name to retained))
            // Returns the runs cut off the front. With maxEntries 50, 50 stored runs plus the new
            // one make 51 entries, and retained keeps the last 50. dropLast(50) then returns the
            // single oldest run, or an empty list when nothing was cut.
            entries.dropLast(retained.size)
        }
    }

    fun clear(name: String): List<FlowRun> {
        return synchronized(lock) {
            val cache = loadCache()
            val removed = cache[name].orEmpty()
            // An unknown or empty name writes nothing and returns an empty list.
            if (removed.isNotEmpty()) store.save(cache - name)
            removed
        }
    }

    // The first access reads from disk, later ones use the store's current value.
    private fun loadCache(): Map<String, List<FlowRun>> {
        if (!loaded) {
            loaded = true
            return store.load()
        }
        return store.value
    }

    companion object {
        private fun createStore(file: File): ConfigStore<Map<String, List<FlowRun>>> = ConfigStore(
            "flow_run_history.json",
            MapSerializer(String.serializer(), ListSerializer(FlowRun.serializer())),
            emptyMap(),
            file
        )

        fun forDirectory(name: String): FlowRunHistory = FlowRunHistory(createStore(AppPaths.projectDir(name)))
        fun forDataDir(): FlowRunHistory = FlowRunHistory(createStore(AppPaths.dataDir))
    }
}
