package app.coverage

/**
 * Body of one chain scan ([AccessibilityScanner2.runScan]): seeds the chain state under [name], then
 * runs the chain's slots through a [ChainRunner].
 */
internal class ChainRunBlock(
    private val step: ChainEntry,
    private val scanner: AccessibilityScanner2,
    private val session: AccessibilityScanner2.ScanSession,
    private val name: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        scanner.stateStore.startChain(name, step.name, step.stepRefs)
        val chainRunner = ChainRunner(
            resolver = step,
            stateStore = scanner.stateStore,
            executor = scanner.tracker,
            scenarioRunner = scanner.flowCoordinator,
            pipelineLookup = scanner::findChain,
            reporter = session.collector,
        ) { key, pipeline -> scanner.scanRemote(session, key, pipeline) }
        ChainSlotsBlock(step, scanner, chainRunner).invoke()
    }
}
