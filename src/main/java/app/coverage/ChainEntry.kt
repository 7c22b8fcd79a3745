package app.coverage

import kotlinx.serialization.Serializable

/** A chain: ordered refs to pipelines, flows, inline elements or other chains. */
@Serializable
data class ChainEntry(
    val id: String,
    val name: String,
    val stepRefs: List<String> = emptyList(),
    val argumentSpecs: List<ArgumentSpec> = emptyList(),
    /** Inline elements keyed by their ref. */
    val scenarioSteps: Map<String, StepSpec> = emptyMap(),
    val tags: Set<String> = emptySet(),
    val connectionArgs: Map<String, String> = emptyMap(),
    val connectionFlags: Set<String> = emptySet(),
    val schedule: Schedule? = null,
    /** Per-slot settings keyed by slot position. */
    val bindings: Map<Int, BindingSpec> = emptyMap(),
) : RunTarget {
    /** Settings of the slot at [index]; defaults if none are stored. */
    fun bindingFor(index: Int, ref: String): BindingSpec = bindings[index] ?: BindingSpec()

    /** Key of a run of this chain. */
    val runKey: String get() = "chain::$id"

    /**
     * Set as a session value, with analyticsValue, when ChainRunManager.runChain starts this
     * chain.
     */
    val analyticsKey: String get() = "chain"

    /**
     * The chain id, so the session value tells chains apart.
     */
    val analyticsValue: String get() = id

    /** Progress shown while this chain runs. */
    val progressEvent: EventBus.Event
        get() = EventBus.Started(runId = runKey, scenarioName = name, stepKey = runKey, stepTitle = name, index = 0)
}
