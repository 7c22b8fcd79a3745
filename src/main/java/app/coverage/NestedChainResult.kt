/*
 * Bundles a run outcome with its log lines and an optional report path, which defaults to null.
 */
package app.coverage

data class NestedChainResult(
    val state: RunOutcome,
    val logs: List<String>,
    val reportPath: String? = null
)
