package app.coverage

/** One entry of the project's ignore list: [value] stored under [id]. */
data class IgnoreEntry(val id: String, val value: String)
