package app.coverage

/** Projects the total length of a suite run from its schedule. */
object Estimator {
    /**
     * The projected run length in ms from [KeyFactory.now]: each track runs its steps in turn, then each
     * step left in a shared path goes to the least loaded track of that path. 0 when there are no tracks.
     */
    fun estimate(state: KeyFactory): Long {
        // With no tracks the estimate is 0, even when paths have steps.
        if (state.tracks.isEmpty()) return 0L
        val ends = LinkedHashMap<String, Long>()
        for (track in state.tracks) {
            var end = state.now
            for (step in track.steps) {
                // The step's duration is read as its start time.
                val start = step.duration
                end = when {
                    // A window is an absolute end time. A timed step ends at start + fallback, and
                    // a plain one adds its fallback. For example, with now = 1000 a plain step of
                    // 500 ends at 1500, then a timed step starting at 3000 with 200 ends at 3200.
                    step.windowMs != null -> maxOf(end, step.windowMs)
                    step.kind == StepKind.TIMED && start != null -> maxOf(end, start + step.fallbackMs)
                    step.kind == StepKind.PLAIN -> end + step.fallbackMs
                    else -> end
                }
            }
            ends[track.key] = end
        }
        for (path in state.paths) {
            for (step in path.steps) {
                // Each step goes to the label whose track ends first; a label without a track
                // counts as ending at now. A path with no labels is skipped.
                val target = path.labels.minByOrNull { ends[it] ?: state.now } ?: continue
                ends[target] = (ends[target] ?: state.now) + step.fallbackMs
            }
        }
        // The result is a length from now, never negative.
        return ((ends.values.maxOrNull() ?: state.now) - state.now).coerceAtLeast(0L)
    }
}
