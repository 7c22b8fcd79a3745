package app.coverage

import kotlinx.coroutines.flow.FlowCollector

/** Hands each regression event of the driver to [store]. */
internal class RegressionEventForwarder(private val store: TestRunStore) : FlowCollector<RegressionEvents> {
    override suspend fun emit(value: RegressionEvents) {
        // Events are handled one at a time, in flow order.
        store.handleEvent(value)
    }
}
