package app.coverage

/** Request to start a mutation run for a target; [preparing] marks it as still loading. */
data class MutationStartRequest(
    val flowId: String,
    val flowName: String,
    val stepCount: Int = 0,
    /** The mutation defaults the run starts from. */
    val defaults: MutationDefaults = MutationDefaults(),
    val deviceBusy: Boolean = false,
    val scenario: Boolean = false,
    val chain: Boolean = false,
    /** Flow rows of the target; by default a single row for this flow. */
    val units: List<MutationUnitRow> = listOf(MutationUnitRow(flowName, stepCount)),
    val preparing: Boolean = false,
    /// Error message, if any.
    val error: String? = null,
)
