/*
 * Runs every lane plan through backend.runSuite concurrently and returns the Int results in plan
 * order. While runAll is in progress, each lane's RunEntry sits in activeRuns under its
 * childRunKey, which lets the collector started by collectEvents map item events to a run label.
 */
package app.coverage

import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs suite lanes in parallel and streams structured per-item agent events
 * into the matching run's log.
 */
internal class LaneRunner(
    private val scope: CoroutineScope,
    internal val backend: ExecutionDriver,
    internal val store: RunStateStore,
    private val sessionId: String
) {

    internal class RunEntry(val id: String, val sessionId: String,
        private val platform: DevicePlatform, val label: String)

    internal val activeRuns = ConcurrentHashMap<String, RunEntry>()

    fun collectEvents() {
        scope.launch { backend.outputFlow().collect(EventCollector(this@LaneRunner)) }
    }

    fun activeKeys(): List<String> = activeRuns.keys.toList()
    /** Empties the index of active runs. */
    fun clear() {
        activeRuns.clear()
    }


    suspend fun runAll(list: List<SuiteLanePlan>): List<Int> {
        // The label is the plan's tag, or the platform name when the tag is null.
        val entries = list.map { RunEntry(it.childRunKey, sessionId,
            it.platform, it.tag ?: platformLabel(it.platform)) }
        return runCoroutines(entries) { buildRunners(list) }
    }

    private suspend fun runCoroutines(
        entries: List<RunEntry>, runnerFactory: () -> List<suspend () -> Int>
    ): List<Int> = coroutineScope {
        for (entry in entries) activeRuns[entry.id] = entry
        try {
            // awaitAll keeps input order; if one lane throws, the scope cancels the others and the
            // exception propagates after the finally block runs.
            runnerFactory().map { fn -> async { fn() } }.awaitAll()
        } finally {
            // Two-argument remove drops the key only while it still maps to this entry, so a
            // concurrent call that re-registered the same id keeps its entry.
            for (entry in entries) activeRuns.remove(entry.id, entry)
        }
    }

    private fun buildRunners(list: List<SuiteLanePlan>): List<suspend () -> Int> =
        list.map { plan ->
            suspend {
                backend.runSuite(
                    plan.childRunKey, plan.runs, plan.shardCount,
                    plan.useShardAll, plan.platform, plan.deviceSerials,
                    plan.isPhysicalIos, plan.retries, plan.failFast,
                    plan.appId
                )
            }
        }
}
