package app.coverage

/**
 * Forwards each run event to [tracker].
 */
internal class RunEventRelay(private val tracker: SuiteRunTracker) : (RegressionItemResult) -> Unit {

    /**
     * Results are recorded in the order they are delivered.
     */
    override fun invoke(result: RegressionItemResult) {
        tracker.record(result)
    }
}
