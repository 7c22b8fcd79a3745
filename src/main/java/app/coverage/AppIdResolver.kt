package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * Works out the package under test for a run: the app id found in [commands] via [AppIdExtractor],
 * otherwise the selection, the fallback key or a generic placeholder.
 */
internal object AppIdResolver {
    /**
     * The run's app id: the first one extracted from [commands], else the [selection], else the [fallback]
     * key when it isn't blank, else the generic placeholder.
     */
    fun resolveAppId(commands: List<String>, platform: DevicePlatform, selection: String?, fallback: String): String {
        // The earliest command that yields an id wins, and extraction stops there; later commands
        // are never examined.
        return commands.firstNotNullOfOrNull { AppIdExtractor.extractAppId(it, platform) } ?: withFallback(selection, fallback)
    }

    /** The selection, else the [fallback] key when it isn't blank, else the placeholder. */
    fun withFallback(selection: String?, fallback: String): String = selection
        ?: fallback.takeIf { it.isNotBlank() }
        ?: "com.example.app"

    /**
     * Scans [lines] from index [throughIndex] backwards and returns the latest app id found,
     * or [fallback] when there is none.
     */
    fun resolveAppIdAt(lines: List<String>, throughIndex: Int, platform: DevicePlatform, fallback: String): String =
        (minOf(throughIndex, lines.lastIndex) downTo 0).firstNotNullOfOrNull {
            // Index past the end is clamped to the last line; a negative index gives an empty
            // range and so the fallback. Walking backwards makes the nearest id at or before the
            // index win.
            AppIdExtractor.extractAppId(lines[it], platform)
        } ?: fallback
}
