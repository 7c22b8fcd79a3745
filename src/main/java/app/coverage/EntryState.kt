package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * State of one step or run entry: the value type of [RunStateStore.runs] and of [DeviceSnapshot.entries].
 */
data class EntryState(
    val stepId: String,
    val outcome: RunOutcome = RunOutcome.PENDING,
    val message: String = "",
    val startedAtMs: Long = 0L,
    val endedAt: Long = 0L,
    val attempt: Int = 0,
    val logLines: List<String> = emptyList(),
    val indices: List<Int> = emptyList(),
    val restartable: Boolean = false,
    val exitCode: Int? = null,
    val reportPath: String? = null,
    val artifactPath: String? = null,
    val lastOutput: String? = null,
    val coverageTag: String? = null,
    val deviceName: String? = null,
    val platform: DevicePlatform? = null,
    val records: List<RegressionRecord> = emptyList(),
) {
    /** Elapsed run time; 0 until the entry has ended. */
    val durationMs: Long get() = if (startedAtMs > 0L && endedAt >= startedAtMs) endedAt - startedAtMs else 0L
}
