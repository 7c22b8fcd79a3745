package app.coverage

import kotlinx.serialization.Serializable

/**
 * One flow of the workspace: a library flow, an inline chain element, or an ad-hoc run.
 * [path] is the flow's YAML text (not a file path).
 */
@Serializable
data class StepSpec(
    val id: String,
    val endpointId: String? = null,
    val title: String,
    val path: String,
    val module: String? = null,
    val externalKey: String? = null,
)
