/*
 * Suspend body that runs a CommandHandler over the chain's step refs, bindings and slot names for
 * one command.
 */
package app.coverage

internal class ChainSlotsBlock(
    private val entry: ChainEntry,
    private val manager: ChainRunManager,
    private val command: RegressionCommand<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        CommandHandler(entry.stepRefs, entry::bindingFor, manager::slotName).handle(command)
    }
}
