package app.coverage

internal class BctClosure6x1(
    private val storage: ExecutionDriver,
) : (String) -> ReportFile? {
    override fun invoke(key: String): ReportFile? = storage.readCoverage(key)
}
