/*
 * Outcome of one coverage build: screen reports, summary, covered count, uncovered items.
 */
package app.coverage

data class ProjectCoverageResult(
    val screens: List<ScreenReport>,
    val summary: PastRunCoverage,
    val unitsCovered: Int,
    val missing: List<CoverageItem>
)
