package app.coverage

/** Result of one item ([AttemptResult]) or of a whole sequence ([RegressionOutcome]). */
enum class AttemptStatus {
    PASSED,
    /**
     * As a sequence result, SKIPPED means that nothing ran.
     */
    SKIPPED,
    FAILED,
}
