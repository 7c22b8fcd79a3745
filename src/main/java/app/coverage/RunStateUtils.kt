package app.coverage

/** Chain-state updates made by the chain runner and the accessibility scanner. */
object RunStateUtils {
    /** Marks chain step [stepKey] skipped and appends [line] (the skip reason) to its log. */
    fun recordStepSkipped(store: RunStateStore, stepKey: String, line: String) {
        // A skip adds an outcome and a log line. Any earlier log for the step is kept, and the
        // reason is appended after it.
        store.updateChain { state ->
            state.copy(
                stepOutcomes = state.stepOutcomes + (stepKey to RunOutcome.SKIPPED),
                stepLogs = state.stepLogs + (stepKey to BoundedLog.appendCapped(state.stepLogs[stepKey].orEmpty(), line)),
            )
        }
    }

    /** Marks chain step [stepKey] running from [startedAtMs], and [nestedChain] pending when given. */
    fun recordStepStarted(store: RunStateStore, stepIndex: Int, stepKey: String, startedAtMs: Long, nestedChain: String?) {
        // runningSteps is a set, so starting a key again adds no duplicate; its outcome and start
        // time are overwritten. currentIndex follows the latest started step, not the highest one.
        store.updateChain { state ->
            state.copy(
                currentIndex = stepIndex,
                stepOutcomes = state.stepOutcomes + (stepKey to RunOutcome.RUNNING),
                startTimes = state.startTimes + (stepKey to startedAtMs),
                runningSteps = state.runningSteps + stepKey,
                pendingChains = if (nestedChain != null) state.pendingChains + nestedChain else state.pendingChains,
            )
        }
    }

    /**
     * Stores a finished step's outcome and logs. When not [settled], a remote scan follows, so the step
     * stays in [ChainState.remoteRunningSteps] until the scan ends.
     */
    fun withStepResult(state: ChainState, stepKey: String, result: ChainSlotOutcome, settled: Boolean): ChainState =
        state.copy(
            stepOutcomes = state.stepOutcomes + (stepKey to result.state),
            stepLogs = state.stepLogs + (stepKey to result.logs),
            runningSteps = state.runningSteps - stepKey,
            remoteRunningSteps = if (settled) state.remoteRunningSteps else state.remoteRunningSteps + stepKey,
        )

    /** Settles a stopped chain: STOPPING steps become STOPPED, QUEUED ones ABANDONED, and the end is stamped. */
    fun normalizeStatuses(state: ChainState): ChainState = state.copy(
        stepOutcomes = state.stepOutcomes.mapValues { (_, outcome) ->
            when (outcome) {
                // An end time already stamped (above 0) is kept, so settling a chain twice leaves
                // chainFinishedAt unchanged.
                RunOutcome.STOPPING -> RunOutcome.STOPPED
                // A queued job never started, so it ends ABANDONED rather than STOPPED.
                RunOutcome.QUEUED -> RunOutcome.ABANDONED
                else -> outcome
            }
        },
        chainFinishedAt = state.chainFinishedAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
    )

    /** Finishes a chain whose run failed: steps still running become FAILED and the end is stamped. */
    fun finishRun(state: ChainState): ChainState = state.copy(
        stepOutcomes = state.stepOutcomes.mapValues { (_, outcome) ->
            if (outcome == RunOutcome.RUNNING) RunOutcome.FAILED else outcome
        },
        runningSteps = emptySet(),
        chainFinishedAt = state.chainFinishedAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
    )
}

/** Marks [task] failed with [message] and stamps its end; the failing twin of [StatusNormalizer.cancelTask]. */
internal fun markFailed(task: EntryState, message: String): EntryState =
    task.copy(outcome = RunOutcome.FAILED, message = message, endedAt = System.currentTimeMillis())
