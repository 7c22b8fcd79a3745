package app.coverage

/**
 * How one run item of a [CommandHandler] sequence ended.
 *
 * @property attemptNumber attempts made: the one that passed, or the last one.
 * @property hasExitCode the item failed and its failure ends the run (false: failed, but the run continues).
 */
data class AttemptResult(
    val status: AttemptStatus,
    val attemptNumber: Int,
    val maxAttempts: Int,
    val hasExitCode: Boolean,
)
