package app.coverage

/** Resolves a chain slot reference to the [Pipeline] it runs, through [ChainRunManager.findPipeline]. */
internal class PipelineRefResolver(private val manager: ChainRunManager) : (String) -> Pipeline? {
    /**
     * A null result means the ref names no pipeline the manager can find.
     */
    override fun invoke(ref: String): Pipeline? = manager.findPipeline(ref)
}
