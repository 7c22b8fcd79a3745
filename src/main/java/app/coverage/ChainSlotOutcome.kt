package app.coverage

/**
 * Outcome of running one pipeline slot within the chain.
 */
data class ChainSlotOutcome(
    val state: RunOutcome,
    val endMs: Long,
    val logs: List<String>,
    val reportPath: String?,
)
