package app.coverage

/**
 * Forwards the label of a failed item to [ParallelRunner.stopOnFailure].
 */
internal class RunLogRelay(private val runner: ParallelRunner) : (String) -> Unit {

    /**
     * Every message is treated as a failure; nothing is filtered here.
     */
    override fun invoke(message: String) {
        runner.stopOnFailure(message)
    }
}
