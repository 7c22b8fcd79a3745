package app.coverage

/**
 * A flow ready to mutate; scenario and dynamic stay null unless supplied.
 */
data class PreparedMutationUnit(
    /** The flow to mutate. */
    val flow: StepSpec,
    /** Fallback app id of the flow. */
    val fallbackAppId: String?,
    val scenario: ArtifactRef? = null,
    val dynamic: CoverageStream? = null,
)
