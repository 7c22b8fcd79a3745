package app.coverage

/** A unit's result: its outcome, duration, failure detail, and how many times it was started. */
data class SuiteUnitResult(val state: RunOutcome, val durationMs: Long?, val error: String?, val starts: Int)
