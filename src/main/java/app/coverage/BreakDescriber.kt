package app.coverage

/** Words the detail line of an inconclusive break. */
object BreakDescriber {
    /**
     * "mutation not applied" when the break couldn't be applied; otherwise an
     * inconclusive note naming the step, when it is known.
     */
    fun describe(info: Event.BreakInfo): String = when {
        // Checked first, so a break that was not applied is reported as such even when a step is
        // set.
        info.notApplied -> "mutation not applied"
        info.step != null -> "inconclusive at step ${info.step}"
        else -> "inconclusive"
    }
}
