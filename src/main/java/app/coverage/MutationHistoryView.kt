/*
 * Bundles a target's check reports and past runs with the selected kind, a loading flag and an
 * optional notice.
 */
package app.coverage

data class MutationHistoryView(
    val targetId: String,
    val name: String,
    val checks: List<CheckReport>,
    val runs: List<PastRun> = emptyList(),
    val tab: CheckKind = CheckKind.RUNS,
    val loading: Boolean = false,
    val notice: String? = null,
)
