package app.coverage

/**
 * Forwards each run log message to [ParallelRunner.stopOnFailure].
 */
internal class RunLogRelay(private val runner: ParallelRunner) : (String) -> Unit {

    override fun invoke(message: String) {
        runner.stopOnFailure(message)
    }
}
