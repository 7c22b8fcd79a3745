package app.coverage

import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.RunResult
import ge.devtool.app.model.RunTargetKind
import ge.devtool.app.storage.AppLogger
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Background scheduler: each [Pipeline]/[Chain] may carry a [Schedule]; when a time
 * is reached the appropriate run is started automatically. Uses a simple coroutine
 * loop that checks schedules every 15 seconds. Also keeps the run history and its
 * statistics.
 */
class RunScheduler(
    private val scope: CoroutineScope,
    private val pipelinesSource: () -> List<Pipeline>,
    private val chainsSource: () -> List<ChainEntry>,
    private val targetLookup: (String) -> RunTarget,
    private val deviceSource: () -> ConnectedDevice,
    // Start a run by target id; false when another run is already active.
    private val pipelineTrigger: (String) -> Boolean,
    private val chainTrigger: (String) -> Boolean,
    // Called when a target's schedule has run its course and its entry is dropped.
    private val onScheduleFinished: (String) -> Unit,
    private val historyRepository: RunHistoryRepository = RunHistoryRepository(),
    private val statsCalculator: RunHistoryAnalyzer = RunHistoryAnalyzer(),
    private val gitRevisionSource: () -> GitRevision? = { null },
    // Receives each recorded run together with the records that fell out of the history.
    private val onRunRecorded: (RunRecord, List<RunRecord>) -> Unit = { _, _ -> },
    private val clock: () -> Long = System::currentTimeMillis,
) {

    // A ticking counter gives each schedule activation a unique identity, so an
    // activation can be dismissed precisely by its own id.
    private val activationCounter = AtomicLong()

    // targetId -> state. Immutable maps updated atomically.
    private val entriesState = MutableStateFlow<Map<String, ScheduleState>>(emptyMap())
    private val entries: StateFlow<Map<String, ScheduleState>> = entriesState.asStateFlow()
    // Guards the whole run-history transaction (append / remove / clear), so the
    // history and the statistics are published as one consistent snapshot.
    private val historyLock = Any()

    // Execution history and its statistics, in memory.
    private val runsState = MutableStateFlow<List<RunRecord>>(emptyList())
    val runs: StateFlow<List<RunRecord>> = runsState.asStateFlow()

    private val statsState = MutableStateFlow(RunStats())
    val stats: StateFlow<RunStats> = statsState.asStateFlow()

    // It is safe to start the loop more than once: each start cancels the previous one.
    private var loopJob: Job? = null

    /**
     * Loads the stored history into memory and (re)starts the loop that checks the
     * schedules every 15 seconds.
     */
    fun start() {
        loadRuns()
        // The previous loop is cancelled before a new one is launched, so two loops do not keep
        // activating the same entries.
        loopJob?.cancel()
        loopJob = scope.launch {
            while (isActive) {
                try {
                    reconcile()
                } catch (error: Exception) {
                    // On the JVM, coroutine cancellation surfaces as this exception type.
                    // Rethrowing it lets cancel() end the loop instead of being logged as a failed
                    // check.
                    if (error is CancellationException) throw error
                    AppLogger.e("Scheduler", "schedule check failed", error)
                }
                // The delay comes after the check, so the first check runs as soon as start() is
                // called. A due schedule can fire up to 15 seconds late.
                delay(15_000)
            }
        }
    }

    /** Loads the stored history and its statistics into memory. */
    fun loadRuns() {
        runsState.value = historyRepository.load()
        statsState.value = statsCalculator.summarize(runsState.value)
    }

    /**
     * Append a finished/skipped run to the in-memory history and refresh statistics.
     *
     * A record without a Git revision gets the current one. The history is kept to
     * [MAX_HISTORY] entries; records that fall out of it are handed to [onRunRecorded]
     * with the new record. A run without a skip reason is published as completed.
     */
    fun recordRun(record: RunRecord) {
        val revision = runCatching { gitRevisionSource() }
            .onFailure { AppLogger.e("Scheduler", "reading the Git revision failed", it) }
            .getOrNull()
        // A commit already on the record is kept. If reading the revision fails, the failure is
        // logged and the record is stored without one.
        val stamped = if (revision != null && record.gitCommit == null) {
            record.copy(gitCommit = revision.commit, gitBranch = revision.branch)
        } else {
            record
        }
        // The evicted list assumes the returned history is the kept tail of previous + stamped.
        // For example, 1,000 previous records plus one new one with 1,000 kept yields the single
        // oldest record.
        val evicted = synchronized(historyLock) {
            val previous = runsState.value
            historyRepository.append(previous, stamped, MAX_HISTORY).let {
                runsState.value = it
                statsState.value = statsCalculator.summarize(it)
                (previous + stamped).dropLast(it.size)
            }
        }
        // Listeners run outside historyLock, so a slow callback never blocks other history
        // updates.
        onRunRecorded(stamped, evicted)
        // Skipped runs still enter the history and the statistics, but no completion event is
        // published for them.
        if (stamped.skipReason == null) publishCompletion(stamped)
    }

    private fun publishCompletion(record: RunRecord) {
        EventBus.publish(
            AppEvent.RunCompleted(
                record.timestamp + record.durationMs,
                record.id,
                when (record.kind) {
                    TargetKind.PIPELINE -> RunTargetKind.PIPELINE
                    TargetKind.CHAIN -> RunTargetKind.CHAIN
                },
                record.targetName,
                record.deviceName,
                when (record.outcome) {
                    // Any outcome other than PASSED or FAILED is reported as INCOMPLETE.
                    RunOutcome.PASSED -> RunResult.PASSED
                    RunOutcome.FAILED -> RunResult.FAILED
                    else -> RunResult.INCOMPLETE
                },
                record.durationMs,
                record.passedSteps,
                record.totalSteps,
                record.errorMessage,
                record.cancelled,
                triggerSource = record.triggerSource,
            )
        )
    }

    /**
     * Remove a target's run history and refresh statistics. Returns the removed runs.
     */
    fun removeRuns(targetName: String): List<RunRecord> {
        synchronized(historyLock) {
            val previous = runsState.value
            val remaining = previous.filterNot { it.targetName == targetName }
            // Runs are matched by target name, not by target id.
            val removed = previous.filter { it.targetName == targetName }
            // Nothing is saved or emitted when the target had no runs.
            if (removed.isNotEmpty()) {
                runsState.value = remaining
                statsState.value = statsCalculator.summarize(remaining)
                historyRepository.save(remaining)
            }
            return removed
        }
    }

    /** Clear all run history and statistics. */
    fun clearRuns() {
        synchronized(historyLock) {
            runsState.value = emptyList()
            statsState.value = RunStats()
            historyRepository.clear()
        }
    }

    fun isEnabled(targetId: String): Boolean = entriesState.value[targetId]?.active == true

    /** Returns the id of the target's current activation, or null when it is not active. */
    fun currentActivation(targetId: String): Long? =
        entriesState.value[targetId]?.takeIf { it.active }?.activation

    /**
     * The scheduled run of an active entry completed or failed.
     *
     * The schedule is done, and its entry removed, when:
     * 1. The run failed and [Schedule.retryOnFail] is set.
     * 2. A limited interval has reached its maximum number of runs.
     * 3. An unchanged ONCE schedule has fired.
     * Otherwise the next run is scheduled and the entry becomes inactive.
     */
    fun finishRun(targetId: String, outcome: RunOutcome) {
        // Calls for a missing or inactive entry are ignored, so late or repeated finishes have no
        // effect.
        val current = entriesState.value[targetId]?.takeIf { it.active } ?: return
        val nextRunCount = current.runCount + 1
        // This is the target's current schedule. current.schedule is the one the entry was
        // tracking, and the two can differ if the schedule was edited during the run.
        val schedule = findSchedule(targetId)

        val scheduleDone = when {
            outcome == RunOutcome.FAILED && schedule?.retryOnFail == true -> true
            schedule != null && schedule.type == ScheduleType.LIMITED_INTERVAL &&
                current.schedule.type == ScheduleType.LIMITED_INTERVAL &&
                nextRunCount >= schedule.maxRuns -> true
            schedule != null && schedule.type == ScheduleType.ONCE &&
                sameSchedule(schedule, current.schedule) -> true
            else -> false
        }

        if (scheduleDone) {
            onScheduleFinished(targetId)
            entriesState.update { it - targetId }
            return
        }

        // A target with no schedule cannot compute a next run time.
        schedule ?: return
        val nextTime = computeNextRun(schedule)
        updateEntry(targetId) {
            it.copy(
                runCount = nextRunCount,
                nextTime = nextTime,
                lastOutcome = outcome,
                active = false,
            )
        }
    }

    fun disable(targetId: String) {
        // The entry is kept. Whatever activation is current is released and moved to its next run
        // time, and the run count is unchanged.
        releaseActive(targetId) { true }
    }

    /** Releases the target's activation if it is still the one with [activationId]. */
    fun scheduleNow(targetId: String, activationId: Long?) {
        // A null activation id releases nothing.
        if (activationId != null) {
            releaseActive(targetId) { it.activation == activationId }
        }
    }

    /** Makes an active entry inactive again and moves it to its next run time. */
    private fun releaseActive(targetId: String, predicate: (ScheduleState) -> Boolean) {
        // The schedule is read outside update(). update() may run its lambda more than once when
        // the state changes concurrently.
        val schedule = findSchedule(targetId)
        entriesState.update { entries ->
            val current = entries[targetId]?.takeIf { it.active && predicate(it) }
            if (current != null) {
                // Without a schedule the entry keeps its old nextTime, so it is due again on the
                // next check.
                val nextTime = if (schedule != null) computeNextRun(schedule) else current.nextTime
                entries + (targetId to current.copy(nextTime = nextTime, active = false))
            } else {
                entries
            }
        }
    }

    private fun updateEntry(targetId: String, transform: (ScheduleState) -> ScheduleState) {
        entriesState.update { entries ->
            val current = entries[targetId]
            // A missing entry is never recreated here.
            if (current != null) entries + (targetId to transform(current)) else entries
        }
    }

    /** Finds a Schedule by target ID; returns null if not found. */
    private fun findSchedule(targetId: String): Schedule? {
        // When a pipeline and a chain share an id, the pipeline's schedule wins.
        val profile = pipelinesSource().find { it.id == targetId }?.schedule
        if (profile != null) return profile
        return chainsSource().find { it.id == targetId }?.schedule
    }

    private fun reconcile() {
        val pipelines = pipelinesSource()
        val chains = chainsSource()
        pipelines.forEach { p ->
            val s = p.schedule
            if (s != null && s.enabled) registerEntry(p.id, TargetKind.PIPELINE, s)
        }
        chains.forEach { c ->
            val s = c.schedule
            if (s != null && s.enabled) registerEntry(c.id, TargetKind.CHAIN, s)
        }

        // Remove target entries that were deleted or disabled since the last tick.
        val enabledIds = (
            pipelines.filter { it.schedule?.enabled == true }.map { it.id } +
                chains.filter { it.schedule?.enabled == true }.map { it.id }
        ).toSet()
        // This runs after registration, so entries of deleted or disabled targets are dropped even
        // while their run is active. A later finishRun then finds no entry and returns.
        entriesState.update { entries -> entries.filterKeys { it in enabledIds } }

        // Activate every inactive entry whose time has come and start its run.
        val now = clock()
        for ((id, snapshot) in entriesState.value) {
            if (snapshot.active || snapshot.nextTime > now) continue
            // Every activation gets a fresh id, so scheduleNow with a stale id cannot release a
            // newer activation.
            updateEntry(id) { it.copy(active = true, activation = activationCounter.incrementAndGet()) }
            // Each trigger runs in its own coroutine rather than inside the check loop.
            scope.launch {
                dispatch(id, snapshot.kind)
            }
        }
    }

    private fun dispatch(targetId: String, kind: TargetKind) {
        val started = try {
            if (kind == TargetKind.PIPELINE) pipelineTrigger(targetId) else chainTrigger(targetId)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            AppLogger.e("Scheduler", "run trigger failed for $targetId", error)
            // A throwing trigger counts as a failed run, so the run limits and retryOnFail still
            // apply.
            finishRun(targetId, RunOutcome.FAILED)
            return
        }
        if (!started) {
            AppLogger.i("Scheduler", "scheduled run of $targetId skipped: another run is active")
            // A declined start is not counted as a run. The entry is released and waits for its
            // next run time.
            disable(targetId)
        }
    }

    /**
     * Track a target's schedule: drop an exhausted limited schedule, add a new entry,
     * or take over a changed schedule while the entry is inactive.
     */
    private fun registerEntry(targetId: String, kind: TargetKind, schedule: Schedule) {
        val existing = entriesState.value[targetId]
        // This also catches a lowered limit. For example, runCount 4 with maxRuns changed to 3
        // drops the entry.
        if (existing != null && isExhausted(existing, schedule)) {
            onScheduleFinished(targetId)
            entriesState.update { it - targetId }
            return
        }
        entriesState.update { entries ->
            val current = entries[targetId]
            when {
                current == null -> entries + (targetId to newEntry(targetId, kind, schedule))
                // An active entry keeps its old schedule until its run finishes. The change is
                // taken over on a later check.
                !current.active && !sameSchedule(current.schedule, schedule) ->
                    entries + (targetId to withSchedule(current, schedule))
                else -> entries
            }
        }
    }

    private fun newEntry(targetId: String, kind: TargetKind, schedule: Schedule): ScheduleState {
        val nextTime = initialRunTime(schedule)
        val runLimit = runLimitFor(schedule)
        return ScheduleState(
            targetId = targetId,
            kind = kind,
            schedule = schedule,
            runLimit = runLimit,
            nextTime = nextTime,
        )
    }

    private fun withSchedule(existing: ScheduleState, schedule: Schedule): ScheduleState {
        val sameType = existing.schedule.type == schedule.type
        return existing.copy(
            schedule = schedule,
            runCount = if (sameType) existing.runCount else 0,
            runLimit = runLimitFor(schedule),
            nextTime = if (sameType && schedule.type != ScheduleType.ONCE) {
                // Reschedule from "now" so a newly set interval starts counting
                // from when it was configured, not at the old state's nextTime.
                computeNextRun(schedule)
            } else {
                // For ONCE this is the new startTime. After a type change it is the new type's
                // first run time.
                initialRunTime(schedule)
            },
        )
    }

    private fun isExhausted(state: ScheduleState, schedule: Schedule): Boolean =
        !state.active &&
            state.schedule.type == ScheduleType.LIMITED_INTERVAL &&
            schedule.type == ScheduleType.LIMITED_INTERVAL &&
            state.runCount >= schedule.maxRuns

    // INTERVAL and DAILY schedules have no run limit.
    private fun runLimitFor(schedule: Schedule): Int? = when (schedule.type) {
        ScheduleType.ONCE -> 1
        ScheduleType.LIMITED_INTERVAL -> schedule.maxRuns
        else -> null
    }

    // Only timing fields are compared, so toggling retryOnFail alone does not reset the entry.
    private fun sameSchedule(a: Schedule, b: Schedule): Boolean = a.type == b.type && when (a.type) {
        ScheduleType.ONCE -> a.startTime == b.startTime
        ScheduleType.LIMITED_INTERVAL -> a.maxRuns == b.maxRuns && a.intervalMinutes == b.intervalMinutes
        ScheduleType.INTERVAL -> a.intervalMinutes == b.intervalMinutes
        ScheduleType.DAILY -> a.hour == b.hour && a.minute == b.minute &&
            a.weekdays == b.weekdays
    }

    /** First run time of a newly tracked schedule. */
    private fun initialRunTime(schedule: Schedule): Long {
        val now = clock()
        return when (schedule.type) {
            // A ONCE schedule without a startTime fires on the first check.
            ScheduleType.ONCE -> schedule.startTime ?: now
            // Interval schedules fire on the first check after they are tracked.
            ScheduleType.LIMITED_INTERVAL, ScheduleType.INTERVAL -> now
            ScheduleType.DAILY -> computeNextDaily(schedule, now)
        }
    }

    /**
     * Calculates the next run time based on schedule type.
     *
     * Returns a far-future sentinel for [ScheduleType.ONCE]: an exhausted schedule
     * must never look "due" to [reconcile] (which activates an entry whenever
     * `nextTime <= now`).
     */
    private fun computeNextRun(schedule: Schedule): Long {
        return when (schedule.type) {
            ScheduleType.ONCE -> Long.MAX_VALUE

            ScheduleType.LIMITED_INTERVAL,
            ScheduleType.INTERVAL,
            -> {
                // The interval is counted from now, not from the previous due time. For example,
                // 30 minutes adds 1,800,000 ms after the run finishes or is released.
                clock() + schedule.intervalMinutes * 60_000L
            }

            ScheduleType.DAILY -> {
                computeNextDaily(schedule, clock())
            }
        }
    }

    /**
     * Calculates the next daily occurrence, considering HH:MM and weekday filter.
     */
    private fun computeNextDaily(schedule: Schedule, fromTime: Long): Long {
        // Calendar uses the default time zone, so HH:MM is local wall-clock time.
        val cal = Calendar.getInstance().apply {
            timeInMillis = fromTime
            set(Calendar.HOUR_OF_DAY, schedule.hour)
            set(Calendar.MINUTE, schedule.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // If today's time has already passed, move to tomorrow
        if (cal.timeInMillis <= fromTime) {
            // Using <= means a time equal to fromTime moves to tomorrow, so a finished daily run
            // is not due again in the same minute.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // If weekdays filter is active, find the next matching day
        if (schedule.weekdays.isNotEmpty()) {
            // Seven steps cover a full week. If weekdays holds no value in 1..7, the loop stops
            // after seven days on a day that matches none.
            val maxAttempts = 7
            var attempts = 0
            while (attempts < maxAttempts) {
                val currentDay = cal.get(Calendar.DAY_OF_WEEK) // 1=Sun, 7=Sat
                // This converts to ISO numbering, where Monday is 1 and Sunday is 7. For example,
                // Calendar's Wednesday (4) becomes 3.
                val isoDay = if (currentDay == Calendar.SUNDAY) 7 else currentDay - 1
                if (isoDay in schedule.weekdays) break
                cal.add(Calendar.DAY_OF_YEAR, 1)
                attempts++
            }
        }

        return cal.timeInMillis
    }

    companion object {
        /** Maximum number of run records kept in the run history. */
        const val MAX_HISTORY = 1_000
    }
}
