package app.coverage

internal class ChainSlotsBlock(
    private val entry: ChainEntry,
    private val scanner: AccessibilityScanner2,
    private val command: RegressionCommand<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        CommandHandler(entry.stepRefs, entry::bindingFor, scanner::slotName).handle(command)
    }
}
