package app.coverage

/**
 * One scheduled item. [duration] holds its start time and [windowMs] its end time; [estimate] is its
 * known duration and [fallbackMs] the duration assumed for it. [startLabel]/[endLabel] are its error and
 * trace (or the abort label), and [retry] its final attempt count.
 */
data class Step(
    val label: String,
    val displayLabel: String,
    val kind: StepKind,
    val duration: Long?,
    val estimate: Long?,
    val fallbackMs: Long,
    val windowMs: Long? = null,
    val startLabel: String? = null,
    val endLabel: String? = null,
    val retry: Int = 0,
)
