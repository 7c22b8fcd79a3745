package app.coverage

/** The exit of the runner process of run [key], with its exit code and the artifact it left, if any. */
data class ProcessExitEvent(
    val key: String,
    val exitCode: Int,
    val artifactPath: String? = null,
)
