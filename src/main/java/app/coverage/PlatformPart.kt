package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One platform part of a mutation run: the platform label [name], the
 * labels of its devices in [scope], and the lowercase platform [handle] that
 * [DeployRunner.joinName] appends to the run key for the part's key.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.Negative")
data class PlatformPart(
    val name: String,
    val scope: List<String>,
    val handle: String,
)
