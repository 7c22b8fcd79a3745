/*
 * Keeps the latest device snapshots and chain states as two observable maps keyed by each item's
 * key, ignoring null inputs. Every write trims log lines through LogTailer.tail, flagging failed
 * entries or steps, and keeps at most 50 keys with the most recently written one last.
 */
package app.coverage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SnapshotStore {
    private val snapshotsFlow = MutableStateFlow<Map<String, DeviceSnapshot>>(emptyMap())
    val snapshots: StateFlow<Map<String, DeviceSnapshot>> = snapshotsFlow.asStateFlow()

    private val statusesFlow = MutableStateFlow<Map<String, ChainState>>(emptyMap())
    val statuses: StateFlow<Map<String, ChainState>> = statusesFlow.asStateFlow()

    fun putSnapshot(snapshot: DeviceSnapshot?) {
        snapshot ?: return
        // update may rerun the lambda when another writer changes the map concurrently, so it
        // builds a new map without side effects.
        snapshotsFlow.update { current ->
            putLimited(current, snapshot.key, updateEntries(snapshot))
        }
    }

    fun removeSnapshot(deviceKey: String) {
        snapshotsFlow.update { current ->
            current - deviceKey
        }
    }

    fun putStatus(executionState: ChainState?) {
        executionState ?: return
        statusesFlow.update { current ->
            putLimited(current, executionState.key, updateLists(executionState))
        }
    }

    // Moves the key to the newest position and keeps only the last 50 entries.
    private fun <T> putLimited(
        current: Map<String, T>,
        key: String,
        value: T
    ): Map<String, T> {
        // Removing the key first moves it to the end of insertion order: with a, b, c, writing a
        // gives b, c, a; a 51st key then makes takeLast drop the oldest.
        val updated = current - key + (key to value)
        return updated.entries.toList().takeLast(50).associate { it.key to it.value }
    }

    private fun updateEntries(snapshot: DeviceSnapshot): DeviceSnapshot =
        snapshot.copy(
            entries = snapshot.entries.mapValues { (_, entry) ->
                entry.copy(logLines = LogTailer.tail(entry.logLines, failed = entry.outcome == RunOutcome.FAILED))
            }
        )

    private fun updateLists(state: ChainState): ChainState =
        state.copy(
            stepLogs = state.stepLogs.mapValues { (stepId, lines) ->
                LogTailer.tail(lines, failed = state.stepOutcomes[stepId] == RunOutcome.FAILED)
            }
        )
}
