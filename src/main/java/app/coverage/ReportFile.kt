package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The stored report of a run: its per-flow checks and its per-scenario results. */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.ReportFile")
data class ReportFile(
    val checks: List<CheckItem> = emptyList(),
    val platformResults: List<Section> = emptyList(),
)
