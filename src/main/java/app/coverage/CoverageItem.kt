package app.coverage

/** A part of the project whose coverage is read: a flow or unit, by [id]. */
data class CoverageItem(
    val id: String,
    val name: String,
)
