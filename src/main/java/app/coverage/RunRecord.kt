package app.coverage

import ge.devtool.app.model.CaseOutcome
import java.util.UUID
import kotlinx.serialization.Serializable

/** What a [RunRecord] ran: a [Pipeline] or a [ChainEntry]. */
@Serializable
enum class TargetKind {
    /**
     * Stored by name in the serialized run history, so renaming a constant leaves older records
     * unreadable. PIPELINE marks a Pipeline run and CHAIN marks a ChainEntry run.
     */
    PIPELINE,
    CHAIN,
}

/**
 * One finished or skipped run of a scheduled target, as kept in the run history.
 * [timestamp] is the run's start (epoch ms).
 */
@Serializable
data class RunRecord(
    val id: String = UUID.randomUUID().toString(),
    val targetName: String,
    val key: String,
    val kind: TargetKind,
    val timestamp: Long,
    val durationMs: Long,
    val outcome: RunOutcome,
    val accessibilityStats: String? = null,
    /** Profile the run used; its name is filled in as [profileName]. */
    val profileId: String? = null,
    val profileName: String? = null,
    val deviceName: String? = null,
    val scanConfig: String? = null,
    /** Label of the first failed step. */
    val failedElementLabel: String? = null,
    /** Whether the run came from an active schedule entry. */
    val switchedFromBackground: Boolean = false,
    val triggerSource: String? = null,
    /** One outcome per test case of the run. */
    val elements: List<CaseOutcome> = emptyList(),
    val passedSteps: Int = 0,
    val totalSteps: Int = 0,
    val errorMessage: String? = null,
    val cancelled: Boolean = false,
    /** Why the run was skipped; a run without one is published as completed. */
    val skipReason: String? = null,
    val gitCommit: String? = null,
    val gitBranch: String? = null,
    val buildId: String? = null,
    /** Key of the run's stored coverage. */
    val tag: String? = null,
    /** Name of the run's stored coverage file. */
    val path: String? = null,
)
