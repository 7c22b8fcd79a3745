package app.coverage

/**
 * Body of one chain run ([ChainRunManager.runChain]): seeds the chain state under [name], then
 * runs the chain's slots through a [ChainRunner].
 */
internal class ChainRunBlock(
    private val chain: ChainEntry,
    private val manager: ChainRunManager,
    private val session: ChainRunManager.ChainRunSession,
    private val name: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The chain state is seeded before any slot runs.
        manager.stateStore.startChain(name, chain.name, chain.stepRefs)
        // The callback hands each pipeline to manager.scanRemote together with this session.
        val chainRunner = ChainRunner(
            chain = chain,
            stateStore = manager.stateStore,
            executor = manager.pipelineRunner,
            nestedChainRunner = manager.nestedChainRunner,
            pipelineLookup = manager::findPipeline,
            collector = session.collector,
        ) { key, pipeline -> manager.scanRemote(session, key, pipeline) }
        // The runner serves as the command that runs each slot.
        ChainSlotsBlock(chain, manager, chainRunner).invoke()
    }
}
