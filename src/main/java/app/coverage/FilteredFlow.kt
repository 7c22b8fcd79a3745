package app.coverage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredFlow(
    private val source: Flow<Any?>,
) : Flow<RegressionEvents.RegressionEvent> {
    /**
     * Each collect wraps the caller's collector, so only regression events reach it.
     */
    override suspend fun collect(collector: FlowCollector<RegressionEvents.RegressionEvent>) {
        source.collect(FilteredCollector(collector))
    }
}
