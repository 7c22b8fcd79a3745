package app.coverage

import kotlinx.coroutines.flow.FlowCollector

/** Hands each regression event of the driver to [store]. */
internal class BbbClosure2x1(private val store: TestRunStore) : FlowCollector<RegressionEvents> {
    override suspend fun emit(value: RegressionEvents) {
        store.handleEvent(value)
    }
}
