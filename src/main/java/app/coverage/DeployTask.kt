package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * One leg of a mutation deploy, run by [ExecutionDriver.execute]: the flow
 * text [flowText] under the run name [name] on the [devices] (serials) of
 * one [platform].
 */
data class DeployTask(
    val name: String,
    val flowText: String,
    val devices: List<String>,
    val platform: DevicePlatform,
    /** The app to run; null leaves it to the flow. */
    val packageName: String?,
    val hasIosPhysical: Boolean,
    val runConfig: RunConfig,
    /** The scenario or chain, when the leg runs one. */
    val artifact: ArtifactRef?,
)
