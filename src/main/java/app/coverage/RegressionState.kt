package app.coverage

fun tagItem(store: RunStateStore, itemKey: String, tag: String) {
    store.updateRun { applyTag(itemKey, tag, it) }
}

fun startItem(
    store: RunStateStore,
    itemKey: String,
    deviceSerial: String,
    detail: String,
) {
    // The time is taken once, so the start and end times always match.
    val now = System.currentTimeMillis()
    store.updateRun {
        finishItem(
            itemKey = itemKey,
            deviceSerial = deviceSerial,
            detail = detail,
            timeMs = now,
            snapshot = it,
        )
    }
}

fun beginAttempt(
    store: RunStateStore,
    attempt: Int,
    itemKey: String,
    deviceSerial: String,
    startedAtMs: Long,
) {
    store.updateRun {
        applyAttempt(
            itemKey = itemKey,
            startedAtMs = startedAtMs,
            attempt = attempt,
            deviceSerial = deviceSerial,
            snapshot = it,
        )
    }
}

fun updateItem(
    store: RunStateStore,
    itemKey: String,
    deviceSerial: String,
    outcome: RunOutcome,
    timeMs: Long,
    detail: String,
    error: String? = null,
    lastOutput: String? = null,
) {
    store.updateRun {
        applyItemUpdate(
            key = itemKey,
            deviceSerial = deviceSerial,
            outcome = outcome,
            detail = detail,
            timeMs = timeMs,
            lastOutput = lastOutput,
            error = error,
            snapshot = it,
        )
    }
}

fun setDeviceState(
    store: RunStateStore,
    outcome: RunOutcome,
    timeMs: Long,
    message: String,
) {
    store.updateRun { applyDeviceState(outcome, timeMs, message, it) }
}

fun appendRecord(
    store: RunStateStore,
    itemKey: String,
    record: RegressionRecord,
) {
    store.updateRun { addRecord(itemKey, record, it) }
}

private fun applyTag(
    itemKey: String,
    tag: String,
    snapshot: DeviceSnapshot,
): DeviceSnapshot {
    // An unseen item gets a fresh entry, so tagging never fails. The log stays capped however many
    // tags arrive.
    val entry = snapshot.entries[itemKey] ?: EntryState(itemKey)
    return snapshot.copy(
        entries = snapshot.entries + (
            itemKey to entry.copy(logLines = BoundedLog.appendCapped(entry.logLines, tag))
            )
    )
}

private fun finishItem(
    itemKey: String,
    deviceSerial: String,
    detail: String,
    timeMs: Long,
    snapshot: DeviceSnapshot,
): DeviceSnapshot {
    val entry = snapshot.entries[itemKey] ?: EntryState(deviceSerial)
    // Start and end are the same instant, so elapsed time reads zero until an update sets endedAt.
    val updated = entry.copy(
        outcome = RunOutcome.PENDING,
        message = detail,
        startedAtMs = timeMs,
        endedAt = timeMs,
    )
    return snapshot.copy(entries = snapshot.entries + (itemKey to updated))
}

private fun applyAttempt(
    itemKey: String,
    startedAtMs: Long,
    attempt: Int,
    deviceSerial: String,
    snapshot: DeviceSnapshot,
): DeviceSnapshot {
    // The entry is rebuilt instead of copied, so any field not passed here falls back to the
    // EntryState default.
    val entry = snapshot.entries[itemKey]
    // A retry of an item that is still running keeps its original start time.
    val started =
        if (entry != null && entry.outcome == RunOutcome.RUNNING && entry.startedAtMs > 0L) {
            entry.startedAtMs
        } else {
            startedAtMs
        }
    return snapshot.copy(
        attempt = attempt,
        entries = snapshot.entries + (
            itemKey to EntryState(deviceSerial, outcome = RunOutcome.RUNNING, startedAtMs = started)
            ),
    )
}

private fun applyItemUpdate(
    key: String,
    deviceSerial: String,
    outcome: RunOutcome,
    detail: String,
    timeMs: Long,
    lastOutput: String?,
    error: String?,
    snapshot: DeviceSnapshot,
): DeviceSnapshot {
    val entry = snapshot.entries[key] ?: EntryState(deviceSerial)
    // startedAtMs is kept from the entry. lastOutput is overwritten, so passing null clears it.
    val base = entry.copy(
        outcome = outcome,
        message = detail,
        endedAt = timeMs,
        lastOutput = lastOutput,
    )
    // For any outcome other than FAILED, reportPath keeps its previous value.
    val updated = if (outcome == RunOutcome.FAILED) base.copy(reportPath = error) else base
    return snapshot.copy(entries = snapshot.entries + (key to updated))
}

private fun applyDeviceState(
    outcome: RunOutcome,
    timeMs: Long,
    message: String,
    snapshot: DeviceSnapshot,
): DeviceSnapshot {
    // Only snapshot-wide fields change here. Per-item entries are left untouched.
    return snapshot.copy(outcome = outcome, updatedAtMs = timeMs, message = message)
}

private fun addRecord(
    itemKey: String,
    record: RegressionRecord,
    snapshot: DeviceSnapshot,
): DeviceSnapshot {
    // If the item has no entry yet, the record is dropped and the counts stay as they were.
    val entry = snapshot.entries[itemKey] ?: return snapshot
    // Repeats are still stored on the entry but do not raise the count. For example, counts {kind:
    // 2} plus one new record of that kind gives 3.
    val counts =
        if (record.isRepeat) {
            snapshot.counts
        } else {
            snapshot.counts + (record.kind to ((snapshot.counts[record.kind] ?: 0) + 1))
        }
    return snapshot.copy(
        entries = snapshot.entries + (itemKey to entry.copy(records = entry.records + record)),
        counts = counts,
    )
}

fun RegressionEvents.RegressionEvent.toRecord(): RegressionRecord =
    RegressionRecord(
        kind = kind,
        detail = detail,
        timestampMs = timestampMs,
        exitCode = exitCode,
        isRepeat = isRepeat,
        message = message,
    )
