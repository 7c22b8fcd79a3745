package app.coverage

/**
 * A full 20 000-line log comes back with 18 001 lines.
 */
internal object BoundedLog {
// Once the log holds 20 000 lines, the oldest 2 000 are dropped before appending.
internal fun appendCapped(log: List<String>, line: String): List<String> =
    if (log.size < 20_000) log + line else log.drop(2_000) + line
}
