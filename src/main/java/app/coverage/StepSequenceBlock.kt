package app.coverage

/**
 * A suspend function value: each call hands the same [command] to [handler] again.
 */
internal class StepSequenceBlock(
    private val handler: CommandHandler<StepSpec>,
    private val command: RegressionCommand<StepSpec>,
) : suspend () -> RegressionOutcome {
    override suspend fun invoke(): RegressionOutcome = handler.handle(command)
}
