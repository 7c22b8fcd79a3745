package app.coverage

import ge.devtool.app.a11y.model.AccessibilityScanResult

/**
 * The live chain ([RunStateStore.chain]): the outcome, logs and start time of each step by step key,
 * plus the steps, nested chains and scans still in flight.
 */
data class ChainState(
    val key: String,
    val name: String,
    val entries: List<String>,
    val currentIndex: Int,
    val stepOutcomes: Map<String, RunOutcome>,
    val chainStartedAt: Long,
    val chainFinishedAt: Long = 0L,
    val stepLogs: Map<String, List<String>> = emptyMap(),
    val startTimes: Map<String, Long> = emptyMap(),
    val pendingChains: Set<String> = emptySet(),
    val runningSteps: Set<String> = emptySet(),
    val remoteRunningSteps: Set<String> = emptySet(),
    val runningUids: Set<String> = emptySet(),
    val runningChains: Set<String> = emptySet(),
    val results: Map<String, AccessibilityScanResult> = emptyMap(),
) {
    /** Overall outcome, computed from the step outcomes. */
    val outcome: RunOutcome
        get() {
            val outcomes = stepOutcomes.values
            return when {
                // The order sets precedence: a failure beats stopping, stopping beats stopped, and
                // all of these beat an unfinished run.
                RunOutcome.FAILED in outcomes -> RunOutcome.FAILED
                RunOutcome.STOPPING in outcomes -> RunOutcome.STOPPING
                RunOutcome.STOPPED in outcomes -> RunOutcome.STOPPED
                // A chainFinishedAt of 0 means the chain is still running.
                chainFinishedAt == 0L -> RunOutcome.RUNNING
                // A finished chain with no outcomes counts as passed; any other status, such as a
                // leftover RUNNING, gives INCOMPLETE.
                outcomes.all { it == RunOutcome.PASSED || it == RunOutcome.SKIPPED } -> RunOutcome.PASSED
                else -> RunOutcome.INCOMPLETE
            }
        }
}
