package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One platform's strength score. */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.PlatformStrength")
data class PlatformStrength(
    val platform: String,
    val score: IssueCounts?,
    val devices: List<String> = emptyList(),
)
