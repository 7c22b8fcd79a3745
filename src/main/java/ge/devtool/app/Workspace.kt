/*
 * Holds the workspace document and publishes it both as one whole state and as one state flow per
 * list that DeviceSource requires. The per-list flows start from the loaded file and change only
 * through update, which writes the file before publishing anything. Because StateFlow conflates
 * equal values, a list that an update leaves equal is not emitted again.
 */
package ge.devtool.app

import app.coverage.ChainEntry
import app.coverage.DeviceSource
import app.coverage.Pipeline
import app.coverage.StepSpec
import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * The workspace file: the app ids of the profile, the flows, the scenarios (pipelines), the chains and the
 * external key dictionary.
 */
@Serializable
data class Workspace(
    val appId: String = "",
    val iosAppId: String? = null,
    val flows: List<StepSpec> = emptyList(),
    val pipelines: List<Pipeline> = emptyList(),
    val chains: List<ChainEntry> = emptyList(),
    val externalKeys: Map<String, String> = emptyMap(),
)

/** [DeviceSource] over `workspace.json` in the data folder. */
class WorkspaceSource(
    private val store: ConfigStore<Workspace> = ConfigStore("workspace.json", Workspace.serializer(), Workspace()),
) : DeviceSource {
    /**
     * The file is read once, at construction; later changes to it on disk are not picked up.
     */
    private val state = MutableStateFlow(store.load())
    private val flowsState = MutableStateFlow(state.value.flows)
    private val pipelinesState = MutableStateFlow(state.value.pipelines)
    private val chainsState = MutableStateFlow(state.value.chains)
    /**
     * Map entries are exposed as a list to fit the DeviceSource type.
     */
    private val keysState = MutableStateFlow(state.value.externalKeys.entries.toList())

    val workspace: StateFlow<Workspace> = state.asStateFlow()
    override val flows: StateFlow<List<StepSpec>> = flowsState.asStateFlow()
    override val pipelines: StateFlow<List<Pipeline>> = pipelinesState.asStateFlow()
    override val chains: StateFlow<List<ChainEntry>> = chainsState.asStateFlow()
    override val externalKeys: StateFlow<List<Map.Entry<String, String>>> = keysState.asStateFlow()

    /** Changes the workspace, writes the file and publishes the new lists. */
    @Synchronized
    fun update(transform: (Workspace) -> Workspace) {
        // @Synchronized keeps two concurrent transforms from reading the same state, where one
        // would lose the other's change. Saving before assigning means a failing save publishes
        // nothing.
        val next = transform(state.value)
        store.save(next)
        state.value = next
        flowsState.value = next.flows
        pipelinesState.value = next.pipelines
        chainsState.value = next.chains
        keysState.value = next.externalKeys.entries.toList()
    }
}
