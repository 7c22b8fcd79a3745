package app.coverage

/** A finished run entry. */
data class PastRun(
    val startedAtMs: Long,
    val durationMs: Long,
    val passed: Boolean,
    val device: String? = null,
    /** Failure detail, if any. */
    val detail: String? = null,
    /** Git commit the run executed against. */
    val gitCommit: String? = null,
    /** Whether the run was scheduled rather than started manually. */
    val scheduled: Boolean = false,
    /** Set on coverage runs. */
    val coverageKey: String? = null,
    val coverage: PastRunCoverage? = null,
)
