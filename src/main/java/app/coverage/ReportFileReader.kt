/*
 * Reads the stored report for a run key through the driver; null passes through.
 */
package app.coverage

internal class ReportFileReader(
    private val driver: ExecutionDriver,
) : (String) -> ReportFile? {
    override fun invoke(key: String): ReportFile? = driver.readReport(key)
}
