package app.coverage

/**
 * The coverage read for one [CoverageItem]: [item] is its recorded root item and [screenId]
 * the id of the run it came from (newer runs have larger ids).
 */
data class ScreenItem(
    val id: String,
    val name: String,
    val screenId: Long,
    val item: CheckItem,
)
