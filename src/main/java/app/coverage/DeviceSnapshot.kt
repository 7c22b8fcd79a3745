package app.coverage

import ge.devtool.app.a11y.model.AccessibilityScanResult

/**
 * The live run of one device ([RunStateStore.run]): its status and its step entries by step key.
 * [counts] tallies the regression records by kind.
 */
data class DeviceSnapshot(
    val key: String,
    val outcome: RunOutcome,
    val attempt: Int,
    val entries: Map<String, EntryState>,
    val timestamp: Long,
    val message: String = "",
    val finishedAt: Long = 0L,
    val updatedAtMs: Long = 0L,
    val counts: Map<String, Int> = emptyMap(),
    val scanResults: Map<String, AccessibilityScanResult> = emptyMap(),
)
