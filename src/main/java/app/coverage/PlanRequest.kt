package app.coverage

import ge.devtool.app.model.ConnectedDevice

/**
 * A request for a parallel regression run: the selected items, the devices (empty means all connected),
 * whether to shard items across devices, the retry count and the stop on first failure flag.
 */
data class PlanRequest(
    val selections: List<Pair<DeviceKey, String>>,
    val devices: List<ConnectedDevice> = emptyList(),
    val shard: Boolean = false,
    val retries: Int = 0,
    val failFast: Boolean = false,
    /** Item keys in display order. */
    val order: List<String> = emptyList(),
)
