package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * Reads and sets the app id of a flow. A flow names it in its `appId:` header, either as one id or as a block
 * with one id per platform (`android:` / `ios:` lines under it), or in a `launchApp` command
 * (`launchApp: <id>`, `launchApp: {appId: <id>}` or an `appId:` line under `launchApp:`).
 * A `${...}` value is a placeholder, not an id: the runner fills it with the app id it is given.
 */
object AppIdExtractor {
    /** The platform-neutral app id: the one the runner is given. */
    const val PLACEHOLDER = "\${APP_ID}"

    /**
     * One id the text names; a null platform means it applies to every platform.
     */
    private class Named(val platform: DevicePlatform?, val appId: String)

    /**
     * Matches an appId or launchApp key, optionally as a list item; groups are the indent, the key
     * and the rest of the line.
     */
    private val KEY_LINE = Regex("""^(\s*)(?:-\s+)?(appId|launchApp)\s*:\s*(.*)$""")
    /**
     * A nested `key: value` line under a block key.
     */
    private val ENTRY_LINE = Regex("""^(\s*)(\w+)\s*:\s*(.*)$""")
    /**
     * The header appId sits at column zero; indented appId lines belong to commands.
     */
    private val HEADER_LINE = Regex("""^appId\s*:.*$""")

    /** The app id that [text] names for [platform], or for any platform when it is null; null when it names none. */
    fun extractAppId(text: String?, platform: DevicePlatform? = null): String? =
        named(text).firstOrNull { platform == null || it.platform == null || it.platform == platform }?.appId

    /** [appId] (a unit's app id text) with its header set to the variant for [platform]; unchanged when it names none. */
    fun applyPlatform(appId: String, platform: DevicePlatform): String {
        // Only an id for exactly this platform counts; a neutral id leaves the text as it is.
        val variant = named(appId).firstOrNull { it.platform == platform } ?: return appId
        return setHeader(appId, variant.appId)
    }

    /** Whether the app id text [appId] can run on [platform]: it names no id, a neutral one, or one for [platform]. */
    fun supports(appId: String, platform: DevicePlatform): Boolean {
        val ids = named(appId)
        // Text that names no id puts no limit on the platform.
        return ids.isEmpty() || ids.any { it.platform == null || it.platform == platform }
    }

    /** [flow] with its header app id set to [appId] (a header is added when it has none); unchanged for a blank [appId]. */
    fun withAppId(flow: String, appId: String): String = if (appId.isBlank()) flow else setHeader(flow, appId)

    /** [flow] with a per-platform header app id replaced by [PLACEHOLDER]; unchanged when its header names one id or none. */
    fun normalize(flow: String): String {
        val lines = flow.lines()
        val start = lines.indexOfFirst { HEADER_LINE.matches(it) }
        // A one-line header names a single id already; only a multi-line per-platform block is
        // replaced.
        if (start < 0 || headerEnd(lines, start) == start + 1) return flow
        return setHeader(flow, PLACEHOLDER)
    }

    private fun named(text: String?): List<Named> {
        if (text.isNullOrBlank()) return emptyList()
        val lines = text.lines()
        val found = mutableListOf<Named>()
        // Ids are kept in text order, and extractAppId takes the first that fits.
        lines.forEachIndexed { i, line ->
            val match = KEY_LINE.matchEntire(line) ?: return@forEachIndexed
            val indent = match.groupValues[1].length
            val value = clean(match.groupValues[3])
            when {
                // Inline map form, split on commas: `launchApp: {appId: a}` gives key appId and
                // value a.
                value.startsWith("{") -> value.removePrefix("{").removeSuffix("}").split(',').forEach { pair ->
                    val key = pair.substringBefore(':', "").trim()
                    add(found, key, clean(pair.substringAfter(':', "")))
                }
                value.isNotEmpty() -> add(found, "appId", value)
                else -> lines.drop(i + 1)
                    .takeWhile { it.isBlank() || indentOf(it) > indent }
                    .mapNotNull { ENTRY_LINE.matchEntire(it) }
                    .forEach { add(found, it.groupValues[2], clean(it.groupValues[3]), platformOnly = true) }
            }
        }
        return found
    }

    /**
     * A block's nested appId line also matches KEY_LINE on its own, so platformOnly skips it here
     * rather than add it twice.
     */
    private fun add(found: MutableList<Named>, key: String, value: String, platformOnly: Boolean = false) {
        // Empty values and `${...}` placeholders name no id.
        if (value.isEmpty() || value.contains("\${")) return
        // Keys are matched against the DevicePlatform entry names, ignoring case.
        val platform = DevicePlatform.entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
        when {
            platform != null -> found += Named(platform, value)
            key == "appId" && !platformOnly -> found += Named(null, value)
        }
    }

    /**
     * Drops a trailing ` # comment`, then one pair of double or single quotes: `"com.x" # y` gives
     * `com.x`.
     */
    private fun clean(raw: String): String =
        raw.replace(Regex("""\s+#.*$"""), "").trim().removeSurrounding("\"").removeSurrounding("'").trim()

    /**
     * Counts leading whitespace, so a tab counts as one.
     */
    private fun indentOf(line: String): Int = line.length - line.trimStart().length

    // The header's appId entry runs from its line through the more indented lines of its block.
    private fun headerEnd(lines: List<String>, start: Int): Int {
        var end = start + 1
        // A blank line or a column-zero line ends the block.
        while (end < lines.size && lines[end].isNotBlank() && indentOf(lines[end]) > 0) end++
        return end
    }

    private fun setHeader(flow: String, appId: String): String {
        val lines = flow.lines()
        val start = lines.indexOfFirst { HEADER_LINE.matches(it) }
        if (start < 0) {
            // A `---` separator is added only when the flow has none, so the header stays apart
            // from the commands.
            val separator = if (lines.any { it.trim() == "---" }) "" else "---\n"
            return "appId: $appId\n$separator$flow"
        }
        val end = headerEnd(lines, start)
        // The whole header block, per-platform lines included, becomes one line; rejoining with \n
        // turns \r\n endings into \n.
        return (lines.subList(0, start) + "appId: $appId" + lines.subList(end, lines.size)).joinToString("\n")
    }
}
