package app.coverage

/**
 * Runs a sequence of items through a [RegressionCommand]: each item is skipped (disabled by its
 * [BindingSpec], or after an earlier failure), or started once and attempted until it passes or
 * its attempts run out, with a pause between attempts. A failure stops the sequence unless the
 * item continues on failure. Per-item settings come from [bindStep], falling back to [options].
 */
class CommandHandler<T>(
    private val steps: List<T>,
    private val bindStep: (Int, T) -> BindingSpec,
    private val label: (T) -> String,
    private val options: Options? = null,
) {
    /** Defaults for the items whose binding leaves a setting unset. */
    data class Options(
        val maxAttempts: Int = 1,
        val retryDelayMs: Long = 0,
        val continueOnFailure: Boolean = false,
    )

    suspend fun handle(command: RegressionCommand<T>): RegressionOutcome {
        val defaults = options ?: Options()
        var stopReason: String? = null
        var anyRan = false
        var anyFailed = false
        steps.forEachIndexed { index, item ->
            val binding = bindStep(index, item)
            // Once stopReason is set, every later item is skipped with that reason, even a
            // disabled one.
            val skipReason = stopReason ?: if (binding.skip) "\"${label(item)}\" is disabled" else null
            if (skipReason != null) {
                command.skipScenario(index, item, Markup.Text(skipReason))
                return@forEachIndexed
            }
            // At least one attempt is made, even if a binding stores 0 or less.
            val maxAttempts = (binding.maxAttempts ?: defaults.maxAttempts).coerceAtLeast(1)
            val retryDelayMs = binding.retryDelayMs ?: defaults.retryDelayMs
            val continueOnFailure = binding.continueOnFailure ?: defaults.continueOnFailure
            // anyRan tells the command whether an earlier item has already started.
            command.runScenario(index, item, anyRan, maxAttempts)
            anyRan = true
            var attempt = 1
            var passed = command.retryScenario(index, item, attempt, maxAttempts)
            // For example, with maxAttempts 3 and two failures before a pass, there are two pauses
            // and attempt ends at 3.
            while (!passed && attempt < maxAttempts) {
                command.pause(retryDelayMs)
                attempt++
                passed = command.retryScenario(index, item, attempt, maxAttempts)
            }
            if (!passed) {
                anyFailed = true
                // A continue-on-failure item still makes the sequence FAILED but lets the later
                // items run.
                if (!continueOnFailure) stopReason = "Skipped after \"${label(item)}\" failed"
            }
            val status = if (passed) AttemptStatus.PASSED else AttemptStatus.FAILED
            // hasExitCode is true only for a failure that stops the sequence.
            command.finishScenario(index, item, AttemptResult(status, attempt, maxAttempts, !passed && !continueOnFailure))
        }
        /**
         * Any failure wins; a sequence in which every item was skipped is SKIPPED.
         */
        val status = when {
            anyFailed -> AttemptStatus.FAILED
            anyRan -> AttemptStatus.PASSED
            else -> AttemptStatus.SKIPPED
        }
        return RegressionOutcome(status)
    }
}
