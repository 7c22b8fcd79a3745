/*
 * Tallies passed and failed unit-device results as they arrive, gathers their case outcomes, and
 * builds one completion event. The event is built once the expected count is reached or finish is
 * called, whichever happens first. record and complete share the counters under one lock. The
 * finished flag turns every later completion into a no-op, so onCompleted fires at most once. If a
 * run ends before all results arrive, outcomeProvider is given the seen keys and a start time, and
 * its outcomes are appended.
 */
package app.coverage

import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.RunResult
import ge.devtool.app.model.RunTargetKind
import java.util.UUID

/**
 * Collects per-(unit, device) results while a suite run executes and emits one [AppEvent.RunCompleted] aggregate.
 */
class SuiteRunTracker(
    private val expectedUnits: Int,
    private val clock: () -> Long,
    private val onCompleted: (AppEvent.RunCompleted) -> Unit,
    private val caseRunner: (String, RegressionItemResult) -> List<CaseOutcome>,
    private val outcomeProvider: (Set<Pair<String, String>>, Long) -> List<CaseOutcome>,
) {
    private val runId = UUID.randomUUID().toString()
    private val lock = Any()
    private val startTimeMs = clock()
    private var passedCount = 0
    private var failedCount = 0
    private var minDurationMs: Long? = null
    private var finished = false

    private val outcomes = mutableListOf<CaseOutcome>()
    private val seenKeys = mutableSetOf<Pair<String, String>>()

    fun record(result: RegressionItemResult) {
        // caseRunner runs outside the lock, so a slow call does not hold up other threads
        // recording results.
        val caseOutcomes = caseRunner(runId, result)
        val shouldComplete =
            synchronized(lock) {
                if (result.state == RunOutcome.PASSED) passedCount++ else failedCount++
                minDurationMs = if (minDurationMs == null) result.startedAtMs else minOf(minDurationMs!!, result.startedAtMs)
                outcomes.addAll(caseOutcomes)
                seenKeys += result.itemKey to result.deviceSerial
                // The threshold is decided under the lock. If two threads both see true, the
                // finished flag in complete lets only one emit.
                passedCount + failedCount >= expectedUnits
            }
        if (shouldComplete) complete(failed = false, cancelled = false)
    }

    fun finish(failed: Boolean, cancelled: Boolean) = complete(failed, cancelled)

    private fun complete(failed: Boolean, cancelled: Boolean) {
        val event =
            synchronized(lock) {
                // This return leaves complete itself, so onCompleted is skipped on repeat calls.
                if (finished) return
                finished = true
                val endMs = clock()
                val allFinished = passedCount + failedCount >= expectedUnits
                // Any failed result outranks cancellation. A cancelled run with one failure gives
                // FAILED, and a cancelled run with none gives NONE. An uncancelled finish(failed =
                // true) gives FAILED, and reaching the count with no failures gives PASSED.
                val result =
                    when {
                        failedCount > 0 -> RunResult.FAILED
                        cancelled -> RunResult.NONE
                        failed -> RunResult.FAILED
                        allFinished -> RunResult.PASSED
                        else -> RunResult.NONE
                    }
                    val estStart = minDurationMs ?: startTimeMs
                    // Measured from the earliest start. An earliest start of 300 and an end of
                    // 1300 give 1000. With no results recorded, the duration is 0.
                    val duration = if (minDurationMs != null) endMs - minDurationMs!! else 0L
                    val stubOutcomes =
                        if (allFinished) {
                            emptyList()
                        } else {
                            outcomeProvider.invoke(seenKeys.toSet(), estStart)
                        }
                    AppEvent.RunCompleted(
                        endMs,
                        runId,
                        RunTargetKind.SUITE,
                        runId,
                        "Regression suite",
                        result,
                        duration,
                        groupRunId = runId,
                        passedCount = passedCount,
                        failedCount = failedCount,
                        outcomes = outcomes.toList() + stubOutcomes,
                    )
            }
        // The listener runs after the lock is released.
        onCompleted(event)
    }
}
