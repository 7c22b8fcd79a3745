package app.coverage

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class StepEventCollector(
    private val itemKey: String,
    private val job: Job,
    private val timings: StepTimings,
    private val scenario: ScenarioRunner,
) : FlowCollector<RegressionEvents.RegressionEvent> {

    override suspend fun emit(value: RegressionEvents.RegressionEvent) {
        // Drops events of other suites, and all events once the run's job has ended.
        if (value.suite != itemKey || !job.isActive) return
        // An event without a timestamp is placed by its arrival time. One that falls in no step is
        // dropped.
        val stepKey = timings.stepAt(value.timestampMs ?: System.currentTimeMillis())
            ?: return
        appendRecord(scenario.store, stepKey, value.toRecord())
    }
}
