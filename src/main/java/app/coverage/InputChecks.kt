package app.coverage

/** Checks on user input. */
object InputChecks {
    /** True when there is no [text] to work with (null or blank). */
    fun isSkipped(text: String?): Boolean = text.isNullOrBlank()
}
