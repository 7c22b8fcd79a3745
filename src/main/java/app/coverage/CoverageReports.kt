package app.coverage

/** The screen items read from one source run. */
data class ScreenReport(
    val screenId: Long,
    val items: List<ScreenItem>,
)

/** Sum of a coverage: the source paths it covers. */
data class PastRunCoverage(
    val paths: Set<String> = emptySet(),
)

/** Groups read coverage by source run and sums it up. */
object CoverageReports {

    /** Groups [items] by the run they came from, newest run first. */
    fun toScreenReports(items: List<ScreenItem>): List<ScreenReport> =
        items.groupBy { it.screenId }
            .map { (screenId, group) -> ScreenReport(screenId, group) }
            .sortedByDescending { it.screenId }

    /**
     * All screens go into one coverage. A path covered by several screens counts once, and files
     * without a path are skipped.
     */
    fun summarize(screens: List<ScreenReport>): PastRunCoverage =
        coverageOf(screens.flatMap { screen -> screen.items.map { it.item } })

    /** The source paths covered by [items]. */
    fun coverageOf(items: List<CheckItem>): PastRunCoverage =
        PastRunCoverage(items.flatMap { item -> item.body.files.mapNotNull { it.path } }.toSet())
}
