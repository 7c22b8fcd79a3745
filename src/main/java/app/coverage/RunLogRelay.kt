package app.coverage

/**
 * Forwards each run log message to [ParallelRunner.logRunMessage].
 */
internal class RunLogRelay(private val runner: ParallelRunner) : (String) -> Unit {

    override fun invoke(message: String) {
        runner.logRunMessage(message)
    }
}
