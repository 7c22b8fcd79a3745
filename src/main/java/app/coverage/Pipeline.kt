package app.coverage

import kotlinx.serialization.Serializable

/** A scenario: ordered flows plus per-step settings. */
@Serializable
data class Pipeline(
    val id: String,
    val name: String,
    val stepIds: List<String> = emptyList(),
    /** Inline steps keyed by their id. */
    val scenarioSteps: Map<String, StepSpec> = emptyMap(),
    val arguments: List<ArgumentSpec> = emptyList(),
    val tags: Set<String> = emptySet(),
    val program: String? = null,
    val connectionArgs: Map<String, String> = emptyMap(),
    val connectionFlags: Set<String> = emptySet(),
    val module: String? = null,
    val externalKey: String? = null,
    val schedule: Schedule? = null,
    val captureEnabled: Boolean = false,
    /** Per-step settings keyed by step position. */
    val bindings: Map<Int, BindingSpec> = emptyMap(),
) : RunTarget {
    /** The steps in [stepIds] order (duplicates kept): a flow with that id, else an inline step; unknown ids dropped. */
    fun selectSteps(flows: List<StepSpec>): List<StepSpec> {
        // If flows contain duplicate ids, associateBy keeps the last one.
        val byId = flows.associateBy { it.id }
        // A flow wins over an inline step with the same id. Example: stepIds [a, x, a] with only
        // flow a known gives [a, a].
        return stepIds.mapNotNull { byId[it] ?: scenarioSteps[it] }
    }

    /** Settings of the step at [index]; defaults if none are stored. */
    fun bindingFor(index: Int, stepId: String): BindingSpec = bindings[index] ?: BindingSpec()
}
