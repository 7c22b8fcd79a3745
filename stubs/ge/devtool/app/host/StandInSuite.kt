/*
 * Stand-in for the end-to-end test runner's suite mode (one runner process per regression lane), which this
 * build can't reach. It runs each item's flows (the flow texts that the resolved units carry) against the
 * screens of the lane's devices with StandInDriver.runOn: every item on every device with "shard all",
 * otherwise the items are shared out over `shardCount` devices, each device taking the next item when it
 * is free. A failed item is run again up to `retries` times; with fail-fast the lane takes no item after
 * the first failure. It streams the flows' ✅/❌ lines and the agent's per-item events, and returns exit
 * code 0 when every item passed, else 1.
 */
package ge.devtool.app.host

import app.coverage.ArtifactRef
import app.coverage.ItemUpdate
import app.coverage.RegressionEvents
import app.coverage.StepSpec
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class StandInSuite(
    private val driver: StandInDriver,
    private val output: MutableSharedFlow<ItemUpdate>,
    private val events: MutableSharedFlow<RegressionEvents>,
) {
    suspend fun run(
        childRunKey: String,
        runs: List<ArtifactRef>,
        shardCount: Int,
        useShardAll: Boolean,
        deviceSerials: List<String>,
        retries: Int,
        failFast: Boolean,
    ): Int {
        val serials = if (useShardAll) deviceSerials else deviceSerials.take(shardCount.coerceAtLeast(1))
        val failed = AtomicBoolean()
        val shared = AtomicInteger()
        coroutineScope {
            for (serial in serials) {
                val next = if (useShardAll) AtomicInteger() else shared
                launch {
                    while (!(failFast && failed.get())) {
                        val item = runs.getOrNull(next.getAndIncrement()) ?: break
                        if (!runItem(childRunKey, item, serial, retries, prefix = if (serials.size > 1) "($serial) " else "")) failed.set(true)
                    }
                }
            }
        }
        val exitCode = if (failed.get()) 1 else 0
        output.emit(ItemUpdate(childRunKey, "Exit code: $exitCode"))
        // The runner process takes a moment to end; the collectors have taken its last events by then.
        delay(STEP_MS)
        return exitCode
    }

    /** Runs [item] on [serial], again after a failure up to [retries] times; true when it passed. */
    private suspend fun runItem(suite: String, item: ArtifactRef, serial: String, retries: Int, prefix: String): Boolean {
        val startedAt = System.currentTimeMillis()
        var attempt = 0
        var passed: Boolean
        do {
            attempt++
            events.emit(RegressionEvents.ItemRetry(suite, item.id, attempt, startedAt, serial))
            output.emit(ItemUpdate(suite, "$prefix${item.name}" + if (attempt > 1) " (attempt $attempt)" else ""))
            passed = item.units.all { unit ->
                events.emit(RegressionEvents.ItemTagged(suite, unit.key, serial))
                val unitStart = System.currentTimeMillis()
                var error: String? = null
                delay(STEP_MS)
                val exitCode = driver.runOn(serial, StepSpec(id = unit.key, title = unit.name, path = unit.flowText)) { line ->
                    if (line.startsWith("❌ ")) error = line.removePrefix("❌ ")
                    output.emit(ItemUpdate(suite, "$prefix$line"))
                }.exitCode
                val status = if (exitCode == 0) "PASSED" else "FAILED"
                events.emit(RegressionEvents.ItemFinished(suite, unit.key, status, System.currentTimeMillis() - unitStart, error, null, serial))
                events.emit(RegressionEvents.DeviceStateChanged(suite, unit.key, status, serial))
                exitCode == 0
            }
        } while (!passed && attempt <= retries)
        events.emit(RegressionEvents.ItemCompleted(suite, item.id, if (passed) "PASSED" else "FAILED", System.currentTimeMillis(), attempt, serial))
        return passed
    }

    private companion object {
        /** How long a flow takes on the device. */
        const val STEP_MS = 100L
    }
}
