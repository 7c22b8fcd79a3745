package app.coverage

internal class BavClosure3(
    private val handler: CommandHandler<StepSpec>,
    private val command: RegressionCommand<StepSpec>,
) : suspend () -> RegressionOutcome {
    override suspend fun invoke(): RegressionOutcome = handler.handle(command)
}
