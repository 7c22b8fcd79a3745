package app.coverage

import ge.devtool.app.model.DevicePlatform

/** Input describing one planned suite lane. */
data class SuiteLanePlan(
    val childRunKey: String,
    val platform: DevicePlatform,
    val deviceSerials: List<String>,
    val runs: List<ArtifactRef>,
    val shardCount: Int,
    val useShardAll: Boolean,
    val tag: String? = null,
    val isPhysicalIos: Boolean = false,
    val retries: Int = 0,
    val failFast: Boolean = false,
    val appId: String? = null,
)
