package app.coverage

import kotlinx.coroutines.flow.StateFlow

/** The workspace store: flows, pipelines, chains and the external key dictionary. */
interface DeviceSource {
    /**
     * These are the current workspace lists; readers take `.value` for a snapshot.
     */
    val flows: StateFlow<List<StepSpec>>
    val pipelines: StateFlow<List<Pipeline>>
    val chains: StateFlow<List<ChainEntry>>
    /** Key to module dictionary. */
    val externalKeys: StateFlow<List<Map.Entry<String, String>>>
}
