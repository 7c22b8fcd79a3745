package app.coverage

import kotlinx.coroutines.flow.FlowCollector

/**
 * Values of any other type, including null, are dropped without being passed on.
 */
class FilteredCollector(
    private val downstream: FlowCollector<RegressionEvents.RegressionEvent>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is RegressionEvents.RegressionEvent) {
            downstream.emit(value)
        }
    }
}
