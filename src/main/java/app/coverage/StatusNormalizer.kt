/*
 * Settles run state after a stop request: STOPPING becomes STOPPED for a snapshot and its entries,
 * and queued entries become ABANDONED.
 */
package app.coverage

internal object StatusNormalizer {
/** Settles a snapshot that is still stopping: it becomes stopped and its in-flight tasks are closed. */
internal fun normalize(snapshot: DeviceSnapshot): DeviceSnapshot {
    val finalOutcome = if (snapshot.outcome == RunOutcome.STOPPING) RunOutcome.STOPPED else snapshot.outcome
    // A finishedAt of zero or below counts as unset and takes the current time; the message
    // changes only when the snapshot itself was stopping.
    return snapshot.copy(
        outcome = finalOutcome,
        entries = snapshot.entries.mapValues { normalizeTask(it.value) },
        finishedAt = snapshot.finishedAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
        message = if (snapshot.outcome == RunOutcome.STOPPING) "Stopped by user" else snapshot.message,
    )
}

private fun normalizeTask(task: EntryState): EntryState = when (task.outcome) {
    RunOutcome.STOPPING -> task.copy(
        outcome = RunOutcome.STOPPED,
        message = "Stopped by user",
        endedAt = System.currentTimeMillis(),
    )
    // Queued entries never started, so they are abandoned and keep their message.
    RunOutcome.QUEUED -> task.copy(
        outcome = RunOutcome.ABANDONED,
        endedAt = System.currentTimeMillis(),
    )
    else -> task
}

/**
 * Unlike normalizeTask, leaves queued entries untouched and records the caller's reason.
 */
internal fun cancelTask(task: EntryState, reason: String): EntryState =
    if (task.outcome == RunOutcome.STOPPING) {
        task.copy(
            outcome = RunOutcome.STOPPED,
            message = reason,
            endedAt = System.currentTimeMillis(),
        )
    } else {
        task
    }
}
