package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * Result of one test case in a run, as reported with [AppEvent.RunCompleted].
 *
 * @property subjectId the case's id, [subjectName] its display name.
 * @property externalKey the id of the case in an external test tracker, or null.
 * @property attempt the attempt that produced this outcome, starting at 1.
 * @property error the (redacted) error text of a FAILED or ABORTED case.
 * @property resultPlatform the platform the case ran on, or null when unknown.
 */
@Serializable
data class CaseOutcome(
    val subjectId: String,
    val subjectName: String,
    val externalKey: String?,
    val module: String?,
    val status: CaseStatus,
    val startedAt: Long,
    val durationMs: Long,
    val attempt: Int,
    val error: String?,
    val reason: String?,
    val resultPlatform: DevicePlatform?,
)
