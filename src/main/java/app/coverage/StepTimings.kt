package app.coverage

/** Time windows of the steps of one run, used to attribute a timestamped event to the step it fell in. */
class StepTimings {
    /**
     * endMs stays null while the step runs.
     */
    private data class Window(val label: String, val startMs: Long, var endMs: Long? = null)

    /**
     * Kept in record order. Both lookups search from the end, so the latest matching window wins.
     */
    private val windows = mutableListOf<Window>()

    /** Opens the window of step [label] at [startMs]. */
    @Synchronized
    fun record(label: String, startMs: Long) {
        windows += Window(label, startMs)
    }

    /** Closes the open window at [endMs]. */
    @Synchronized
    fun finish(endMs: Long) {
        // Only the latest open window is closed. With none open, nothing changes.
        windows.lastOrNull { it.endMs == null }?.endMs = endMs
    }

    /** Label of the step whose window contains [ms] (an open window reaches any later time), or null. */
    @Synchronized
    fun stepAt(ms: Long): String? =
        windows.lastOrNull { ms >= it.startMs && ms <= (it.endMs ?: Long.MAX_VALUE) }?.label
}
