package app.coverage

/** Turns one chain link into the pipeline it runs. */
object ChainResolver {
    /**
     * `flow::X` becomes a one-step pipeline with id `flow::X` running flow X; an inline element
     * (found through [scenarioResolver]) becomes a one-step pipeline keyed by its ref; any other
     * ref names a pipeline by id. `null` if nothing is found.
     */
    fun resolve(
        chainId: String,
        flows: List<StepSpec>,
        pipelines: List<Pipeline>,
        scenarioResolver: (String) -> StepSpec?,
    ): Pipeline? {
        // removePrefix returns the same string when the prefix is absent, so inequality below
        // means a `flow::` ref.
        val flowId = chainId.removePrefix("flow::")
        return when {
            // For example, `flow::login` runs flow `login` under pipeline id `flow::login`.
            flowId != chainId -> flows.firstOrNull { it.id == flowId }?.let {
                Pipeline(id = chainId, name = it.title, stepIds = listOf(flowId))
            }
            // The copy takes the ref as its id, so the step id and the map key agree.
            ChainRefs.isElement(chainId) -> scenarioResolver(chainId)?.let {
                Pipeline(
                    id = chainId,
                    name = it.title,
                    stepIds = listOf(chainId),
                    scenarioSteps = mapOf(chainId to it.copy(id = chainId)),
                )
            }
            else -> pipelines.firstOrNull { it.id == chainId }
        }
    }
}
