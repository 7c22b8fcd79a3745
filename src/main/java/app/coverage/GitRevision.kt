package app.coverage

/** The Git commit (and branch, if known) a run executed against. */
data class GitRevision(
    val commit: String,
    val branch: String? = null,
)
