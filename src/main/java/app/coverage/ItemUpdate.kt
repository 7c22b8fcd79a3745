package app.coverage

/**
 * One streamed output line of the run [itemKey]. A line with a [lineKey] replaces the earlier line of the
 * same key; [index] is the step index it belongs to, and [reset] starts the entry's log afresh.
 */
data class ItemUpdate(
    val itemKey: String,
    val line: String,
    val lineKey: String? = null,
    val index: Int? = null,
    val reset: Boolean = false,
)
