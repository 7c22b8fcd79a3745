/*
 * Runs a chain from the workspace as a nested part of an enclosing chain and reports its slots to
 * a shared target under a group label. runNestedChain builds a ChainReporter, an implementation of
 * RegressionCommand, and passes it to CommandHandler.handle together with the chain's step refs.
 * The reporter runs pipelines through the executor and, for "chain::" refs, calls runNestedChain
 * again. While a pipeline attempt or nested chain runs, its key is held in the shared
 * RunStateStore and removed again in a finally block. The reporter's log lines and first report
 * path come back as a NestedChainResult.
 */
package app.coverage

import kotlinx.coroutines.delay

internal class NestedChainRunner(
    private val workspace: DeviceSource,
    private val stateStore: RunStateStore,
    private val executor: PipelineRunner,
    private val resolver: (String) -> Pipeline?,
) {
    internal suspend fun runNestedChain(
        chainName: String,
        visited: Set<String>,
        soft: Boolean,
        args: List<ArgumentSpec>,
        binding: CaseBinding,
    ): NestedChainResult {
        // visited holds the chain ids on the current nesting path, so a loop such as A → B → A
        // fails here instead of recursing without end.
        if (chainName in visited) {
            return NestedChainResult(RunOutcome.FAILED, listOf("✕ Chain cycle detected at \"$chainName\""))
        }
        val chain = workspace.chains.value.firstOrNull { it.id == chainName }
            ?: return NestedChainResult(RunOutcome.FAILED, listOf("✕ Nested chain \"$chainName\" not found"))
        binding.target.startGroup(binding.label)
        // visited gains this chain before any slot runs, so a slot that refers back to it is
        // caught by the cycle check.
        val reporter = ChainReporter(
            chain = chain,
            visited = visited + chainName,
            soft = soft,
            args = ArgumentSpec.merge(chain.argumentSpecs, args),
            binding = binding,
        )
        reporter.log += "── ⊕ Nested chain \"${chain.name}\" ──"
        val result = CommandHandler(chain.stepRefs, { slot, name -> chain.bindingFor(slot, name) }, ::slotName).handle(reporter)
        // Maps each attempt status to the outcome with the same name.
        val outcome = when (result.status) {
            AttemptStatus.PASSED -> RunOutcome.PASSED
            AttemptStatus.SKIPPED -> RunOutcome.SKIPPED
            AttemptStatus.FAILED -> RunOutcome.FAILED
        }
        reporter.log += when (outcome) {
            RunOutcome.PASSED -> "✅ Nested chain \"${chain.name}\" passed"
            RunOutcome.SKIPPED -> "⊘ Nested chain \"${chain.name}\" skipped"
            else -> "✕ Nested chain \"${chain.name}\" failed"
        }
        return NestedChainResult(outcome, reporter.log, reporter.reportPath)
    }

    /**
     * Turns a slot ref into a display name: "chain::x" becomes "x", and any other ref becomes the
     * resolved pipeline's name, or the raw ref if the resolver returns null.
     */
    private fun slotName(ref: String): String =
        if (ChainRefs.isChainRef(ref)) {
            ref.removePrefix("chain::")
        } else {
            resolver(ref)?.name ?: ref
        }

    private inner class ChainReporter(
        private val chain: ChainEntry,
        private val visited: Set<String>,
        private val soft: Boolean,
        private val args: List<ArgumentSpec>,
        private val binding: CaseBinding,
    ) : RegressionCommand<String> {
        /**
         * Collects every line of this run, including pipeline raw logs and the logs of nested
         * chains.
         */
        val log = mutableListOf<String>()
        /**
         * Holds the first non-null report path seen; keepReportPath ignores any later ones.
         */
        var reportPath: String? = null
            private set

        private var launch: ChainSlotLaunch? = null
        /**
         * True only when the chain is soft and the slot is a continuation. It is passed to the
         * launch and to nested chains.
         */
        private var softRetry = false
        /**
         * Captured in runScenario and restored through reattach on each attempt after the first.
         */
        private var lastSession: PipelineRunner.SlotSession? = null
        private var lastError: String? = null

        private fun slotPath(slot: Int): String = ChainExpander.joinPath(binding.label, slot)

        override suspend fun skipScenario(slot: Int, name: String, markup: Markup) {
            log += "⊘ Slot ${slot + 1}: ${markup.text}"
            binding.target.markSkipped(slotPath(slot))
        }

        /**
         * Resets the per-slot state before the slot's attempts. Chain refs skip markStarted and
         * get a null launch, because the nested run reports under its own label.
         */
        override suspend fun runScenario(slot: Int, name: String, isContinuation: Boolean, maxAttempts: Int) {
            softRetry = soft && isContinuation
            lastSession = executor.attach()
            lastError = null
            if (!ChainRefs.isChainRef(name)) binding.target.markStarted(slotPath(slot), name)
            val settings = chain.bindingFor(slot, name)
            launch = if (ChainRefs.isChainRef(name)) {
                null
            } else {
                resolver(name)?.let { ChainSlotLaunch.create(it, settings, softRetry, args) }
            }
        }

        /**
         * Attempt 1 runs with no retry line and no reattach; a later attempt logs, for example,
         * "Retry 2/3". The return value is true on success.
         */
        override suspend fun retryScenario(slot: Int, name: String, attempt: Int, maxAttempts: Int): Boolean {
            if (attempt > 1) {
                log += "── ⟳ Retry $attempt/$maxAttempts: ${this@NestedChainRunner.slotName(name)} ──"
                executor.reattach(lastSession)
            }
            if (ChainRefs.isChainRef(name)) return runChain(name.removePrefix("chain::"), slotPath(slot))
            // For a non-chain ref, a null launch means the resolver found no pipeline.
            val launch = launch ?: run {
                log += "✕ Missing scenario reference \"$name\""
                lastError = "Missing scenario reference \"$name\""
                return false
            }
            val key = launch.pipeline.id
            // The pipeline id stays in runningUids only while the attempt runs. The finally block
            // removes it even if runAttempt throws.
            stateStore.updateChain { it.copy(runningUids = it.runningUids + key) }
            val result = try {
                executor.runAttempt(launch)
            } finally {
                stateStore.updateChain { state -> state.copy(runningUids = state.runningUids - key) }
            }
            log += result.rawLogs
            lastError = result.error
            // Only failed attempts supply a report path.
            if (result.exitCode != 0) keepReportPath(ReportPaths.pathFrom(result.rawLogs))
            return result.exitCode == 0
        }

        override suspend fun pause(millis: Long) = delay(millis)

        override suspend fun finishScenario(slot: Int, name: String, result: AttemptResult) {
            if (!ChainRefs.isChainRef(name)) binding.target.markFinished(slotPath(slot), result, lastError)
            // Chain refs and unresolved refs have no launch, so no title line is logged for them.
            val title = launch?.pipeline?.name ?: return
            log += if (result.status == AttemptStatus.PASSED) {
                "✅ $title passed"
            } else {
                "✕ $title failed"
            }
        }

        /**
         * Recurses with this chain's visited set, the current softRetry flag and the slot path as
         * label. Any outcome other than FAILED, including SKIPPED, counts as success.
         */
        private suspend fun runChain(name: String, label: String): Boolean {
            stateStore.updateChain { it.copy(runningChains = it.runningChains + name) }
            val result = try {
                runNestedChain(name, visited, softRetry, args, CaseBinding(binding.target, label))
            } finally {
                stateStore.updateChain { state -> state.copy(runningChains = state.runningChains - name) }
            }
            log += result.logs
            keepReportPath(result.reportPath)
            return result.state != RunOutcome.FAILED
        }

        private fun keepReportPath(path: String?) {
            if (path != null && reportPath == null) reportPath = path
        }
    }
}
