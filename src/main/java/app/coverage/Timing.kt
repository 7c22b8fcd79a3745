package app.coverage

/**
 * When an item started: [startMs] by the local clock at its first attempt, and [preferredMs] as the
 * runner reported it, which is preferred when present.
 */
internal data class Timing(val preferredMs: Long?, val startMs: Long) {
    /**
     * Example: preferredMs 1000 and startMs 900 give a start of 1000, so an end of 1500 gives 500.
     * A start after the end gives 0.
     */
    private val start: Long
        get() = preferredMs ?: startMs

    /** The item's duration up to [endMs], or up to [now] when it has no end. */
    fun elapsedBetween(endMs: Long?, now: Long): Long = ((endMs ?: now) - start).coerceAtLeast(0L)

    /** The item's start time; null when it has no end yet. */
    fun elapsedTo(endMs: Long?): Long? = endMs?.let { start }
}
