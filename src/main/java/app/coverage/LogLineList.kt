package app.coverage

/**
 * Reconciles a step's log lines: a keyed line replaces the first earlier line whose emoji-stripped
 * text matches the key, any other line is appended via [BoundedLog.appendCapped]. The key index is
 * cached between calls made with the list this class last returned.
 */
class LogLineList {
    private fun appendLine(list: List<String>, line: String): List<String> =
        BoundedLog.appendCapped(list, line).also {
            // If the cap dropped old lines, the list did not grow by exactly one, so the stored
            // positions are stale and must be rebuilt.
            if (it.size != list.size + 1) resetIndex()
            cachedList = it
        }

    private fun indexLines(list: List<String>) {
        // Only lines added since the last call are scanned, so repeated appends to the cached list
        // stay incremental.
        for (index in indexedCount until list.size) {
            // putIfAbsent keeps the first occurrence, so a keyed line replaces the earliest
            // matching line, never a later duplicate.
            indexByKey.putIfAbsent(stripEmoji(list[index]), index)
        }
        indexedCount = list.size
    }

    private fun resetIndex() {
        indexByKey.clear()
        indexedCount = 0
        cachedList = null
    }

    private var cachedList: List<String>? = null
    private val indexByKey = HashMap<String, Int>()
    private var indexedCount = 0

    fun updateLine(list: List<String>, key: String?, line: String): List<String> {
        // The index is valid only for the exact instance this class last returned. Any other list,
        // even an equal one, is reindexed from scratch.
        if (list !== cachedList) {
            resetIndex()
        }
        if (key == null) {
            return appendLine(list, line)
        }
        indexLines(list)
        val matchingIndex = indexByKey[key]
        if (matchingIndex != null) {
            val updated = list.toMutableList()
            updated[matchingIndex] = line
            // Index keys are emoji-stripped; a replacement that changes the stripped text
            // invalidates the index.
            if (stripEmoji(line) != key) resetIndex()
            cachedList = updated
            return updated
        }
        return appendLine(list, line)
    }

    companion object {
        private val emojiPattern = Regex("[⏳✅❌🔲]")

        /** Removes status-emoji so milestone labels match across running/terminal states. */
        fun stripEmoji(s: String): String = emojiPattern.replace(s, "").trim()
    }
}
