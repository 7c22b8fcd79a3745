package app.coverage

import ge.devtool.app.model.DevicePlatform

internal data class DeviceLane(
    val serial: String,
    val label: String,
    val platform: DevicePlatform,
    val current: MutationRunState.Running? = null,
    val currentStartedAtMs: Long? = null,
    val planned: Int = 0,
    val marks: List<BreakMark> = emptyList(),
    val ended: Boolean = false,
) {
    data class BreakMark(val outcome: BreakOutcome, val notApplied: Boolean)

    fun advance(event: MutationProgressEvent, ts: Long): DeviceLane = when (event) {
        is MutationProgressEvent.BaselineStart ->
            copy(current = MutationRunState.Running(label = "Baseline run"), currentStartedAtMs = ts)
        is MutationProgressEvent.BaselineStep ->
            copy(current = MutationRunState.Running(label = "Baseline run", detail = "step ${event.step} of ${event.total}"))
        is MutationProgressEvent.Planned ->
            copy(current = null, planned = planned + event.count)
        is MutationProgressEvent.RunStarted ->
            copy(current = MutationRunState.Running(label = event.unit.label, detail = event.target), currentStartedAtMs = ts)
        is MutationProgressEvent.BreakMarked ->
            copy(current = null, marks = marks + BreakMark(event.mark.outcome, event.mark.check.notApplied))
        is MutationProgressEvent.RunEnded,
        is MutationProgressEvent.Other -> copy(current = null)
    }
}
