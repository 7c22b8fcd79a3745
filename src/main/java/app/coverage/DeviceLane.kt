/*
 * Holds one device's progress through a mutation run as an immutable value: each event passed to
 * advance returns a new copy recording what runs now, since when, how many runs are planned and
 * which break marks were collected.
 */
package app.coverage

import ge.devtool.app.model.DevicePlatform

data class DeviceLane(
    val serial: String,
    val label: String,
    val platform: DevicePlatform,
    val current: MutationRunState.Running? = null,
    val currentStartedAtMs: Long? = null,
    val planned: Int = 0,
    val marks: List<BreakMark> = emptyList(),
    val ended: Boolean = false,
) {
    data class BreakMark(val outcome: Diagnostic, val notApplied: Boolean)

    /**
     * Step leaves currentStartedAtMs untouched, so elapsed time still counts from the Baseline
     * event; Planned adds to the total, e.g. 3 then 4 gives 7; ended is never changed here.
     */
    fun advance(event: Event, ts: Long): DeviceLane = when (event) {
        is Event.Baseline ->
            copy(current = MutationRunState.Running(kind = "Baseline run"), currentStartedAtMs = ts)
        is Event.Step ->
            copy(current = MutationRunState.Running(kind = "Baseline run", target = "step ${event.step} of ${event.total}"))
        is Event.Planned ->
            copy(current = null, planned = planned + event.count)
        is Event.Start ->
            copy(current = MutationRunState.Running(kind = event.info.kind, target = event.target), currentStartedAtMs = ts)
        is Event.Failure ->
            copy(current = null, marks = marks + BreakMark(event.record.outcome, event.record.info.notApplied))
        is Event.Check,
        is Event.Scenario -> copy(current = null)
    }
}
