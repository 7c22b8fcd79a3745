package app.coverage

/** One regression observation stored on an entry; [kind] is the key of [DeviceSnapshot.counts]. */
data class RegressionRecord(
    val kind: String,
    val detail: String?,
    val timestampMs: Long?,
    val exitCode: Int?,
    val isRepeat: Boolean,
    val message: String?,
)
