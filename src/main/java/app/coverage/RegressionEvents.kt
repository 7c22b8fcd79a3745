package app.coverage

/**
 * Events of a regression run as streamed by the driver. [suite] is the key of the driver run, [unit]
 * the unit id, and [text] the device text (a serial override) when the event carries one.
 */
sealed interface RegressionEvents {
    /**
     * Every event carries these fields so one handler can route it by run key and unit.
     */
    val suite: String
    val unit: String
    /**
     * Null when the event carries no device override.
     */
    val text: String?

    data class ItemRetry(
        override val suite: String,
        override val unit: String,
        val attempt: Int,
        val duration: Long?,
        override val text: String? = null,
    ) : RegressionEvents

    /**
     * Carries only the device text, with no status.
     */
    data class ItemTagged(
        override val suite: String,
        override val unit: String,
        override val text: String?,
    ) : RegressionEvents

    /**
     * status is the raw string. duration, error and trace may each be null.
     */
    data class ItemFinished(
        override val suite: String,
        override val unit: String,
        val status: String,
        val duration: Long?,
        val error: String?,
        val trace: String?,
        override val text: String? = null,
    ) : RegressionEvents

    data class DeviceStateChanged(
        override val suite: String,
        override val unit: String,
        val state: String,
        override val text: String? = null,
    ) : RegressionEvents

    data class ItemCompleted(
        override val suite: String,
        override val unit: String,
        val status: String,
        val timestamp: Long,
        val attempts: Int,
        override val text: String? = null,
    ) : RegressionEvents

    /**
     * The same fields as RegressionRecord, plus suite, unit and text.
     */
    data class RegressionEvent(
        override val suite: String,
        override val unit: String,
        val kind: String,
        val detail: String?,
        val timestampMs: Long?,
        val exitCode: Int?,
        val isRepeat: Boolean,
        val message: String?,
        override val text: String? = null,
    ) : RegressionEvents
}
