package app.coverage

import kotlinx.serialization.Serializable

/** How a scheduled target repeats. */
@Serializable
enum class ScheduleType {
    /**
     * Stored by name in serialized schedules, so renaming a constant leaves stored schedules
     * unreadable. LIMITED_INTERVAL ends after maxRuns runs.
     */
    ONCE,
    LIMITED_INTERVAL,
    INTERVAL,
    DAILY,
}

/**
 * When a [Pipeline] or [ChainEntry] runs by itself. [weekdays] holds ISO days (1 = Monday … 7 = Sunday);
 * empty means every day.
 */
@Serializable
data class Schedule(
    val type: ScheduleType,
    val enabled: Boolean = true,
    /** First run of a ONCE schedule (epoch ms); null means now. */
    val startTime: Long? = null,
    val intervalMinutes: Int = 60,
    /** Number of runs of a LIMITED_INTERVAL schedule. */
    val maxRuns: Int = 1,
    val hour: Int = 0,
    val minute: Int = 0,
    val weekdays: Set<Int> = emptySet(),
    /** When set, a failed run ends the schedule. */
    val retryOnFail: Boolean = false,
)

/** The scheduler's entry for one target; [activation] identifies the current activation while [active]. */
data class ScheduleState(
    val targetId: String,
    val kind: TargetKind,
    val schedule: Schedule,
    val runLimit: Int?,
    val nextTime: Long,
    val runCount: Int = 0,
    val lastOutcome: RunOutcome? = null,
    val active: Boolean = false,
    val activation: Long? = null,
)
