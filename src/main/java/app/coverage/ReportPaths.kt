package app.coverage

/** Finds the report / debug-output location that a runner printed into a failed run's log. */
object ReportPaths {
    private val marker = Regex("(?i)(debug output|report)")
    /**
     * Matches a drive path like C:\..., or a /... or ~/... path not preceded by a word or path
     * character. It runs until whitespace, a quote, <, > or |.
     */
    private val path = Regex("""(?<![\w.~:/\\-])(?:[A-Za-z]:\\|~?/)[^\s"'<>|]+""")

    /**
     * Returns the path named by the last marker line of [lines] (on the line itself, or on the next
     * non-blank line when the marker line is a heading), or null when none names one.
     */
    fun pathFrom(lines: List<String>): String? {
        // Scans from the end so the last marker line wins.
        for (i in lines.indices.reversed()) {
            if (!marker.containsMatchIn(lines[i])) continue
            path.findAll(lines[i]).lastOrNull()?.let { return it.value }
            // If the marker line names no path, only the next non-blank line is tried, and only
            // when a path starts it. Otherwise the search moves to earlier lines.
            val next = lines.drop(i + 1).firstOrNull { it.isNotBlank() } ?: continue
            path.find(next.trim())?.takeIf { it.range.first == 0 }?.let { return it.value }
        }
        return null
    }
}
