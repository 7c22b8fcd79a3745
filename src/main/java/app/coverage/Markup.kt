package app.coverage

/** A note shown with a step (e.g. why it was skipped). */
sealed interface Markup {
    val text: String

    fun render(): String

    /**
     * A plain note that renders as its text unchanged.
     */
    data class Text(override val text: String) : Markup {
        override fun render(): String = text
    }
}
