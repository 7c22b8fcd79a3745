package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One per-scenario report of a platform part: its error or its counts. */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.Section")
data class Section(
    val negative: PlatformPart,
    val error: String? = null,
    val counts: IssueCounts? = null,
)
