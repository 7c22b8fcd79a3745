package app.coverage

/**
 * Picks the slice of a run's output kept for a summary. A quiet run keeps its last 10 lines; a failing
 * run keeps up to 30 lines anchored on the first failure marker (`❌`), so the cause isn't pushed out by
 * trailing output.
 */
internal object LogTailer {
    /** The lines kept: the last 10 when [failed] is false, else up to 30 around the first failure. */
    fun tail(lines: List<String>, failed: Boolean): List<String> =
        if (failed) tailLines(lines, 30) else lines.takeLast(10)

    /**
     * The last [maxLines] of [lines], but a failure is kept from its first marker rather than the physical
     * end: the `❌` section (marker + indented continuation lines) leads, the remaining budget takes the lines
     * after it, and whatever is left goes to the lines before it. Falls back to the last lines when there
     * are already few enough or there's no marker to anchor on.
     */
    fun tailLines(lines: List<String>, maxLines: Int): List<String> {
        // A short failing output is returned whole, without reordering around the marker.
        if (lines.size <= maxLines) return lines
        val marker = lines.indexOfFirst { it.trimStart().startsWith("❌") }
        if (marker < 0) return lines.takeLast(maxLines)
        var end = marker + 1
        // Only lines starting with a space continue the section; tab-indented lines end it.
        while (end < lines.size && lines[end].startsWith(" ")) end++
        val section = lines.subList(marker, end).take(maxLines)
        // These are the last lines of the output, not the ones right after the section. Example:
        // budget 30, a 5-line section and 40 later lines keep the last 25 of them and none before.
        val after = lines.subList(end, lines.size).takeLast(maxLines - section.size)
        val before = lines.subList(0, marker).takeLast(maxLines - section.size - after.size)
        return before + section + after
    }
}
