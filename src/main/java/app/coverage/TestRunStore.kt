package app.coverage

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Tracks suite run state by consuming execution-driver events. */
class TestRunStore(
  private val scope: CoroutineScope,
  private val source: ExecutionDriver,
  private val clock: () -> Long = WallClock,
) {
  /**
   * Holds one immutable KeyFactory snapshot. Every change either replaces it whole or goes through
   * update, so collectors of state always see complete snapshots.
   */
  private val mutableState = MutableStateFlow(KeyFactory.initial())
  val state: StateFlow<KeyFactory> = mutableState.asStateFlow()

  /**
   * Replaced by each startRun. handleEvent reads it once into a local, so a single event is
   * handled against one cache even if a new run starts meanwhile.
   */
  @Volatile
  private var cache: RunCache? = null

  /**
   * Each call launches a separate collection of source.events in scope.
   */
  fun startCollecting() {
    scope.launch {
      source.events.collect(RegressionEventForwarder(this@TestRunStore))
    }
  }

  /**
   * Builds a fresh RunCache before publishing the new state. onError is kept only when the request
   * is failFast, so finishOnce does nothing for other runs.
   */
  fun startRun(
    start: SuiteRunStart,
    plans: RegressionDispatch,
    onResult: (RegressionItemResult) -> Unit,
    onError: (String) -> Unit,
  ) {
    val options = ScheduleCalculator.StepFactory(start.itemNames, start.estimatesMs)
    cache = RunCache(
      suites = plans.lanes,
      options = options,
      onResult = onResult,
      onError = if (start.request.failFast) onError else null,
    )
    val (model, modelLookup, timeLookup) = ScheduleCalculator.buildLayout(
      devices = start.deviceNames,
      regressions = plans,
      factory = options,
    )
    // Every planned device for every item starts as NOT_RUN; later events move these entries to
    // RUNNING, PASSED, FAILED or NOT_RUN.
    val statuses = plans.itemDevices.mapValues { (_, units) ->
      units.associateWith { RunOutcome.NOT_RUN }
    }
    // Union of device serials across all plans, with duplicates collapsed by the set.
    val deviceSuites = plans.plans.flatMap { it.deviceSerials }.toSet()
    val now = clock()
    // Assigns rather than updates, so nothing from an earlier run's state survives.
    mutableState.value = ScheduleCalculator.withEstimate(
      KeyFactory(
        order = start.request.order,
        statuses = statuses,
        deviceSerials = deviceSuites,
        suiteRunStart = start.request,
        tracks = model,
        paths = modelLookup,
        estimate = timeLookup,
        now = now,
        itemUnits = start.itemUnits,
      ),
    )
  }

  /**
   * Ignored while the current state has no windowLabel.
   */
  fun markDone(key: String) {
    mutableState.update { current ->
      if (current.windowLabel == null) return@update current
      current.copy(doneUnits = current.doneUnits + key)
    }
  }

  /**
   * Runs at most one pass of forced failures. Pairs are chosen, and the state updated, inside the
   * atomic update, and callbacks fire only after it.
   */
  fun finishRun(canceled: Boolean, errorMessage: String? = null) {
    val now = clock()
    // Kept outside the lambda because update may run the lambda more than once; the value from its
    // last run is what gets emitted below.
    var entries: List<Pair<String, String>> = emptyList()
    // Results are only emitted for runs that were canceled or ended with an error.
    val active = cache?.takeIf { canceled || errorMessage != null }
    mutableState.update { current ->
      if (current.runFinished) return@update current
      entries = if (active == null) {
        emptyList()
      } else {
        // Only pairs still RUNNING that already have a FAILED attempt are forced to FAILED.
        findRetryable(current)
      }
      var next = current
      if (active != null) {
        entries.forEach { key ->
          next = updateEntry(active, next, key, now)
        }
      }
      // The window is closed at now, fixed when canceled, and labelled with the error message
      // (null on a plain cancel).
      ScheduleCalculator.withWindow(next, now, fixed = canceled, label = errorMessage)
    }
    // Callbacks run after the state update so they are not invoked from a lambda that might
    // repeat. emitOnce skips pairs that already produced a result.
    entries.forEach { key ->
      if (active != null) {
        emitEvent(active, key, now)
      }
    }
  }

  /**
   * Events are dropped when there is no run, or when the suite, serial or unit index fails to
   * resolve to an (item key, device serial) pair.
   */
  internal fun handleEvent(event: RegressionEvents) {
    val activeCache = cache ?: return
    // The remembered device text is only used to resolve the key.
    val key = activeCache.resolveKey(activeCache.withOverrideMessage(event)) ?: return
    // Branches that parse an index from event.unit ignore the event when parseItemIndex yields
    // null.
    when (event) {
      is RegressionEvents.ItemRetry -> handleRetry(activeCache, key, event)

      is RegressionEvents.ItemTagged -> UnitIdAssigner.parseItemIndex(event.unit)?.let { index ->
        activeCache.incrementAttempt(key, index)
        // Records the tagged index as the current attempt and discards statuses for that index and
        // any higher one.
        mutableState.update { it.withAttempt(key, index) }
      }

      is RegressionEvents.ItemFinished -> {
        // A later finish for the same index overwrites the earlier LogEntry.
        UnitIdAssigner.parseItemIndex(event.unit)?.let { index ->
          activeCache.getLogs(key)[index] = LogEntry(
            event.duration,
            event.error,
          )
        }
        // Only FAILED finishes (case-insensitive) enter the history. The attempt number may be
        // null when the unit does not parse.
        if (event.status.equals("FAILED", ignoreCase = true)) {
          activeCache.addHistory(
            key = key,
            attempt = Attempt(
              number = UnitIdAssigner.parseItemIndex(event.unit),
              error = event.error,
              trace = event.trace,
            ),
          )
        }
      }

      is RegressionEvents.DeviceStateChanged -> {
        // Unknown states become NOT_RUN. Any non-FAILED state also removes that attempt from the
        // history, so lastHistory reflects failing attempts only.
        UnitIdAssigner.parseItemIndex(event.unit)?.let { index ->
          setAttemptStatus(activeCache, key, index, parseStatus(event.state))
        }
      }

      is RegressionEvents.ItemCompleted -> handleCompletion(activeCache, key, event)

      is RegressionEvents.RegressionEvent -> {
        // The record is built from the event as received; the remembered text was used only to
        // find the key.
        UnitIdAssigner.parseItemIndex(event.unit)?.let { index ->
          mutableState.update { it.addUnit(key, index, event.toRecord()) }
        }
      }
    }
  }

  /**
   * Collects (item key, device serial) pairs for finishRun in map iteration order.
   */
  private fun findRetryable(current: KeyFactory): List<Pair<String, String>> {
    val entries = mutableListOf<Pair<String, String>>()
    current.statuses.forEach { (suiteKey, units) ->
      units.forEach { (deviceKey, status) ->
        if (status == RunOutcome.RUNNING) {
          // A pair with no attemptStatus entry counts as having no failure.
          val hasFailure = current.attemptStatus[suiteKey]?.get(deviceKey)?.values?.any { it == RunOutcome.FAILED } == true
          if (hasFailure) {
            entries.add(suiteKey to deviceKey)
          }
        }
      }
    }
    return entries
  }

  /**
   * Marks the pair FAILED and closes its step at now. Duration is null when no start time was
   * recorded, and retry defaults to 1.
   */
  private fun updateEntry(
    cache: RunCache,
    current: KeyFactory,
    key: Pair<String, String>,
    now: Long,
  ): KeyFactory {
    val (suiteKey, deviceKey) = key
    val timing = cache.timestamps[key]
    val duration = timing?.let { now - it.startMs }
    val lastAttempt = cache.lastHistory(key)
    val error = lastAttempt?.error
    val trace = lastAttempt?.trace
    return ScheduleCalculator.updateStep(
      state = current.withStatus(key, RunOutcome.FAILED),
      path = suiteKey,
      device = deviceKey,
      kind = StepKind.FAILED,
      windowMs = now,
      duration = duration,
      factory = cache.options,
      labels = error to trace,
      retry = cache.counts[key] ?: 1,
    )
  }

  /**
   * Example: start 1000 and now 4000 give total 3000 and startedAtMs 1000. Without timing, total
   * is 0 and startedAtMs is now.
   */
  private fun emitEvent(
    cache: RunCache,
    key: Pair<String, String>,
    now: Long,
  ) {
    val total = cache.timestamps[key]?.let { now - it.startMs } ?: 0L
    val (suiteKey, deviceKey) = key
    val count = cache.counts[key] ?: 1
    val lastAttempt = cache.lastHistory(key)
    cache.emitOnce(
      RegressionItemResult(
        itemKey = suiteKey,
        deviceSerial = deviceKey,
        startedAtMs = now - total,
        durationMs = total,
        state = RunOutcome.FAILED,
        attempts = count,
        error = lastAttempt?.error,
        units = cache.buildEntries(key, mutableState.value),
        stopped = true,
      ),
    )
  }

  /**
   * Clears failure history, logs and start counts for the pair, and stores the new attempt number.
   */
  private fun handleRetry(cache: RunCache, key: Pair<String, String>, cont: RegressionEvents.ItemRetry) {
    val (suiteKey, deviceKey) = key
    cache.history.remove(key)
    // outcomes is the logs map itself, so this drops the per-index LogEntry records.
    cache.outcomes.remove(key)
    cache.attempts.remove(key)
    cache.counts[key] = cont.attempt
    // Later attempts only drop per-attempt state. The start time from the first attempt is kept,
    // so durations cover all attempts.
    if (cont.attempt > 1) {
      mutableState.update { it.withoutEntry(key) }
      return
    }
    val now = clock()
    // Only an attempt number of 1 or lower records a start time and marks the pair RUNNING.
    cache.timestamps[key] = Timing(preferredMs = cont.duration, startMs = now)
    mutableState.update {
      ScheduleCalculator.ensureStep(
        state = it.withStatus(key, RunOutcome.RUNNING).withoutEntry(key),
        path = suiteKey,
        device = deviceKey,
        estimateFallbackMs = now,
        factory = cache.options,
      )
    }
  }

  private fun handleCompletion(
    cache: RunCache,
    key: Pair<String, String>,
    cont: RegressionEvents.ItemCompleted,
  ) {
    val (suiteKey, deviceKey) = key
    // Only the first emitted completion per pair counts. A skipped completion emits nothing, so it
    // does not block a later one.
    if (key in cache.completed) return
    // Statuses other than PASSED, SKIPPED or FAILED are ignored entirely.
    val outcome = parseOutcome(cont.status) ?: return
    val status = outcome.mapOutcome()
    val now = clock()
    val timing = cache.timestamps[key]
    val duration = timing?.elapsedBetween(cont.timestamp, now)
    val lastAttempt = cache.lastHistory(key)
    // Error text and trace are attached only to FAILED results that have a recorded failing
    // attempt.
    val error = if (lastAttempt != null && status == RunOutcome.FAILED) {
      lastAttempt.error to lastAttempt.trace
    } else {
      null to null
    }
    mutableState.update {
      ScheduleCalculator.updateStep(
        state = it.withStatus(key, status),
        path = suiteKey,
        device = deviceKey,
        kind = outcome,
        windowMs = now,
        duration = duration,
        factory = cache.options,
        labels = error,
        retry = cont.attempts,
      )
    }
    // Skipped items update the state but produce no result callback.
    if (status == RunOutcome.NOT_RUN) return
    val durationMs = duration ?: 0L
    // Without timing, the start is derived backwards: duration 0 gives startedAtMs equal to now.
    val startedAtMs = timing?.elapsedTo(cont.timestamp) ?: (now - durationMs)
    val result = RegressionItemResult(
      itemKey = suiteKey,
      deviceSerial = deviceKey,
      startedAtMs = startedAtMs,
      durationMs = durationMs,
      state = status,
      attempts = cont.attempts,
      error = error.first,
      units = cache.buildEntries(key, mutableState.value),
    )
    // The first failure that actually emits triggers finishOnce, which reports through onError
    // only for failFast runs.
    if (cache.emitOnce(result) && status == RunOutcome.FAILED) {
      cache.finishOnce(suiteKey)
    }
  }

  private fun setAttemptStatus(
    cache: RunCache,
    key: Pair<String, String>,
    index: Int,
    status: RunOutcome,
  ) {
    if (status != RunOutcome.FAILED) {
      cache.removeAttempt(key, index)
    }
    mutableState.update { it.withIndexStatus(key, index, status) }
  }

  /**
   * SKIPPED and any other kind map to NOT_RUN.
   */
  private fun StepKind.mapOutcome(): RunOutcome =
    when (this) {
      StepKind.PASSED -> RunOutcome.PASSED
      StepKind.FAILED -> RunOutcome.FAILED
      else -> RunOutcome.NOT_RUN
    }

  /**
   * Removes only this device's entries; the suite entry stays, possibly as an empty map, before
   * removeItem runs.
   */
  private inline fun KeyFactory.withoutEntry(k: Pair<String, String>): KeyFactory {
    val (suiteKey, deviceKey) = k
    val updatedCounts = attemptCounts + (suiteKey to (attemptCounts[suiteKey] ?: emptyMap()) - deviceKey)
    val updatedStatus = attemptStatus + (suiteKey to (attemptStatus[suiteKey] ?: emptyMap()) - deviceKey)
    return copy(attemptCounts = updatedCounts, attemptStatus = updatedStatus).removeItem(k)
  }

  private inline fun KeyFactory.withStatus(k: Pair<String, String>, status: RunOutcome): KeyFactory {
    val (suiteKey, deviceKey) = k
    val suiteStatuses = statuses[suiteKey] ?: emptyMap()
    return copy(statuses = statuses + (suiteKey to (suiteStatuses + (deviceKey to status))))
  }

  private inline fun KeyFactory.withAttempt(k: Pair<String, String>, attempt: Int): KeyFactory {
    val (suiteKey, deviceKey) = k
    val currentUnits = attemptStatus[suiteKey]?.get(deviceKey) ?: emptyMap()
    // Example: {1:FAILED, 2:PASSED, 3:RUNNING} tagged with attempt 2 becomes {1:FAILED}.
    val newUnits = currentUnits.filterKeys { it < attempt }
    val updatedCounts = attemptCounts + (suiteKey to (attemptCounts[suiteKey] ?: emptyMap()) + (deviceKey to attempt))
    val updatedStatuses = attemptStatus +
      (suiteKey to ((attemptStatus[suiteKey] ?: emptyMap()) + (deviceKey to newUnits)))
    return copy(attemptCounts = updatedCounts, attemptStatus = updatedStatuses)
  }

  private inline fun KeyFactory.withIndexStatus(
    key: Pair<String, String>,
    attempt: Int,
    status: RunOutcome,
  ): KeyFactory {
    val (suiteKey, deviceKey) = key
    val unitMap = attemptStatus[suiteKey]?.get(deviceKey) ?: emptyMap()
    val newMap = unitMap + (attempt to status)
    val updatedStatuses = attemptStatus + (suiteKey to (attemptStatus[suiteKey] ?: emptyMap()) + (deviceKey to newMap))
    return copy(attemptStatus = updatedStatuses)
  }

  /**
   * Returns null for unknown values so callers can ignore the event, unlike parseStatus, which
   * falls back to NOT_RUN.
   */
  private fun parseOutcome(value: String): StepKind? =
    when (value.uppercase(Locale.ROOT)) {
      "PASSED" -> StepKind.PASSED
      "SKIPPED" -> StepKind.SKIPPED
      "FAILED" -> StepKind.FAILED
      else -> null
    }

  private fun parseStatus(value: String): RunOutcome =
    when (value.uppercase(Locale.ROOT)) {
      "PASSED" -> RunOutcome.PASSED
      "SKIPPED" -> RunOutcome.SKIPPED
      "FAILED" -> RunOutcome.FAILED
      else -> RunOutcome.NOT_RUN
    }

  /**
   * Per-run mutable bookkeeping keyed by (item key, device serial). The maps are concurrent
   * because events and finishRun may touch them from different threads.
   */
  private class RunCache(
    private val suites: Map<String, RegressionLane>,
    val options: ScheduleCalculator.StepFactory,
    private val onResult: (RegressionItemResult) -> Unit,
    private val onError: ((String) -> Unit)?,
  ) {
    val timestamps = ConcurrentHashMap<Pair<String, String>, Timing>()
    val history = ConcurrentHashMap<Pair<String, String>, List<Attempt>>()
    val counts = ConcurrentHashMap<Pair<String, String>, Int>()
    private val logs = ConcurrentHashMap<Pair<String, String>, MutableMap<Int, LogEntry>>()
    val attempts = ConcurrentHashMap<Pair<String, String>, ConcurrentHashMap<Int, Int>>()
    /**
     * Filled by emitOnce; membership means a result was already delivered for the pair.
     */
    val completed: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()
    private val messages = ConcurrentHashMap<Pair<String, String>, String>()

    @Volatile
    private var finished = false

    fun lastHistory(key: Pair<String, String>): Attempt? = history[key]?.lastOrNull()

    /** Appends an attempt, replacing any earlier one with the same number. */
    fun addHistory(key: Pair<String, String>, attempt: Attempt) {
      // Example: [#1, #2] plus a new #2 gives [#1, new #2]. Attempts with a null number replace
      // each other in the same way.
      history.merge(key, listOf(attempt)) { base, extra -> base.filter { it.number != attempt.number } + extra }
    }

    fun removeAttempt(key: Pair<String, String>, attempt: Int) {
      history.computeIfPresent(key) { _, current -> current.filterNot { it.number == attempt } }
    }

    fun getLogs(key: Pair<String, String>): MutableMap<Int, LogEntry> =
      logs.getOrPut(key) { ConcurrentHashMap() }

    val outcomes: ConcurrentHashMap<Pair<String, String>, MutableMap<Int, LogEntry>>
      get() = logs

    fun incrementAttempt(key: Pair<String, String>, attempt: Int) {
      // Counts how many times each index was tagged; buildEntries reports this as starts,
      // defaulting to 1.
      val map = attempts.getOrPut(key) { ConcurrentHashMap() }
      map.merge(attempt, 1) { left, right -> left + right }
    }

    /**
     * Entries exist only for indexes present in state.attemptStatus. Logs add duration, and error
     * only for FAILED indexes.
     */
    fun buildEntries(key: Pair<String, String>, state: KeyFactory): Map<Int, SuiteUnitResult> {
      val history = logs[key] ?: emptyMap()
      val attempts = attempts[key] ?: emptyMap()
      val items = state.attemptStatus[key.first]?.get(key.second) ?: emptyMap()
      return buildMap {
        items.forEach { (attempt, status) ->
          val log = history[attempt]
          val entryError = log?.error?.takeIf { status == RunOutcome.FAILED }
          put(
            attempt,
            SuiteUnitResult(
              state = status,
              durationMs = log?.durationMs,
              error = entryError,
              starts = attempts[attempt] ?: 1,
            ),
          )
        }
      }
    }

    /** Remembers tagged device text and fills it into later events that lack it. */
    fun withOverrideMessage(event: RegressionEvents): RegressionEvents {
      // Keyed by the raw suite and unit strings, before any resolution.
      val key = event.suite to event.unit
      val overrideKey = (event as? RegressionEvents.ItemTagged)?.text
        ?.takeIf { it.isNotBlank() }
      if (overrideKey != null) {
        messages[key] = overrideKey
      }
      // Only RegressionEvent text is filled in; other event types pass through unchanged.
      val update = event as? RegressionEvents.RegressionEvent ?: return event
      if (update.text.isNullOrBlank()) {
        val storedMessage = messages[key]
        if (storedMessage != null) {
          return update.copy(text = storedMessage)
        }
      }
      return event
    }

    /**
     * Uses the event text as the serial when it is not blank, otherwise the lane's fixedSerial. It
     * then maps the parsed index onto the lane's itemKeys.
     */
    fun resolveKey(event: RegressionEvents): Pair<String, String>? {
      val suite = suites[event.suite] ?: return null
      val serial = event.text?.takeIf { it.isNotBlank() }
        ?: suite.fixedSerial ?: return null
      val index = UnitIdAssigner.parseIndex(event.unit) ?: return null
      val unit = suite.itemKeys.getOrNull(index) ?: return null
      return unit to serial
    }

    @Synchronized
    fun finishOnce(key: String) {
      // Synchronized with the flag, so onError fires at most once per RunCache.
      if (onError == null || finished) return
      finished = true
      onError((options.labelOf(key)))
    }

    fun emitOnce(result: RegressionItemResult): Boolean {
      val completedKey = result.itemKey to result.deviceSerial
      // add on the concurrent set is atomic, so onResult runs at most once per pair even across
      // threads.
      if (!completed.add(completedKey)) return false
      onResult(result)
      return true
    }
  }
}
