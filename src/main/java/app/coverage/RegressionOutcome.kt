package app.coverage

/** Result of a whole [CommandHandler] sequence: FAILED if an item failed, PASSED if any ran, else SKIPPED. */
data class RegressionOutcome(val status: AttemptStatus)
