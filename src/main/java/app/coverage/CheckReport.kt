package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The history entry a finished mutation check is saved as (see
 * [ReportMapper.toReport]); the files it names under [runKey] and
 * [reportKeys] hold its full report.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.CheckReport")
data class CheckReport(
    /** The devices the check ran on. */
    val label: String,
    val flowName: String,
    val kind: MutationTargetKind,
    val runKey: String,
    val startedAtMs: Long,
    val elapsedMs: Long,
    /** The id of the checked target; the history files entries under it. */
    val targetId: String,
    val end: MutationCheckEnd,
    val counts: IssueCounts?,
    /** Per-flow tallies; empty unless the check targeted several flows. */
    val tallies: List<CountedItem> = emptyList(),
    /** How many breaks were planned. */
    val totalCount: Int,
    val error: String? = null,
    /** Fix suggestions by part name; empty for checks older than Apply fix. */
    val sourcesByKey: Map<String, FixSuggestion> = emptyMap(),
    /** The part run keys; empty when the check ran as one part under [runKey]. */
    val reportKeys: List<String> = emptyList(),
    /** Per-platform scores; empty unless more than one platform ran. */
    val platforms: List<PlatformStrength> = emptyList(),
    /** When the entry was closed; null while it is still open. */
    val finishedAt: Long? = null,
)
