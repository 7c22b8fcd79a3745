package app.coverage

/**
 * Status of a run, step, chain entry or suite item. PENDING is a step not yet reached in a sequence,
 * QUEUED a launched job that has not started; NOT_RUN is the initial and "skipped or unknown" suite state.
 */
enum class RunOutcome {
    PENDING,
    QUEUED,
    RUNNING,
    /**
     * When a stopped chain is settled, STOPPING becomes STOPPED and QUEUED becomes ABANDONED.
     */
    STOPPING,
    STOPPED,
    ABANDONED,
    PASSED,
    FAILED,
    SKIPPED,
    NOT_RUN,
    INCOMPLETE,
    FLAKY,
}
