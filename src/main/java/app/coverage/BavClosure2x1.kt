package app.coverage

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class BavClosure2x1(
    private val itemKey: String,
    private val job: Job,
    private val timestamps: StepTimings,
    private val scenario: ScenarioRunner,
) : FlowCollector<RegressionEvents.RegressionEvent> {

    override suspend fun emit(value: RegressionEvents.RegressionEvent) {
        if (value.suite != itemKey || !job.isActive) return
        val formatted = timestamps.formatTimestamp(value.timestampMs ?: System.currentTimeMillis())
            ?: return
        appendRecord(scenario.store, formatted, value.toRecord())
    }
}
