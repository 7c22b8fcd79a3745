package app.coverage

/**
 * State of a parallel regression suite run: per item and device statuses, the schedule [tracks] and
 * shared [paths], the estimated run length and the closing window. Its companion makes the item keys.
 */
data class KeyFactory(
    /** Item keys in the order the request lists them. */
    val order: List<String> = emptyList(),
    /** Item key -> device serial -> status. */
    val statuses: Map<String, Map<String, RunOutcome>> = emptyMap(),
    /** Device serials of the plan's lanes. */
    val deviceSerials: Set<String> = emptySet(),
    /** The request of the started run; null while no run was started. */
    val suiteRunStart: PlanRequest? = null,
    val tracks: List<Track> = emptyList(),
    val paths: List<Path> = emptyList(),
    /** Estimated total run length in milliseconds. */
    val estimate: Long = 0L,
    /** When the run was started. */
    val now: Long = 0L,
    val itemUnits: Map<String, List<DeviceRecord>> = emptyMap(),
    /** Item key -> device serial -> unit index -> status. */
    val attemptStatus: Map<String, Map<String, Map<Int, RunOutcome>>> = emptyMap(),
    /** Item key -> device serial -> attempt count. */
    val attemptCounts: Map<String, Map<String, Int>> = emptyMap(),
    /** Item key -> device serial -> unit index -> its regression records. */
    val records: Map<String, Map<String, Map<Int, List<RegressionRecord>>>> = emptyMap(),
    val outcomes: Map<String, Map<String, RunOutcome>> = emptyMap(),
    /** Labels marked done after the run ended with an error. */
    val doneUnits: Set<String> = emptySet(),
    /** When the run was closed; non-null once it is finished. */
    val windowStart: Long? = null,
    /** Whether the user cancelled the run. */
    val windowFixed: Boolean = false,
    /** Why the run was aborted, if it was. */
    val windowLabel: String? = null,
) {
    /** True when there is no open run to finish. */
    val runFinished: Boolean
        get() = suiteRunStart == null || windowStart != null

    /**
     * Item keys depend only on the kind's name and the item name, so the same selection gives the
     * same key on every run.
     */
    companion object {
        /**
         * The empty state has no started run, so runFinished is true.
         */
        fun initial(): KeyFactory = KeyFactory()

        /** The stable state key of the item [name] of kind [key], e.g. `chain::smoke`. */
        fun create(key: DeviceKey, name: String): String = "${key.name.lowercase()}::$name"
    }
}
