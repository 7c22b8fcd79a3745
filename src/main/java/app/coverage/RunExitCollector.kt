package app.coverage

import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies a [ProcessExitEvent] to its step entry: failed when the exit code is non-zero (with the
 * exit code as output and a report path taken from the entry's lines), else passed, plus the finish
 * timestamp and artifact path. Then drops the running job and, when one was tracked and the entry's
 * exit code is 0, hands the entry to the manager's listener, logging any failure.
 */
internal class RunExitCollector(private val manager: FlowExecutionManager) :
    FlowCollector<ProcessExitEvent> {
        override suspend fun emit(value: ProcessExitEvent) {
            // Any non-zero code, negative ones included, counts as failed.
            val isFailed = value.exitCode != 0
            manager.eventLog.updateStep(value.key) { applyExit(isFailed, value, it) }
            // Only a run whose job was still tracked is recorded.
            val finished = manager.jobs.remove(value.key) != null
            // This is read after updateStep, so the listener sees the exit already applied. It is
            // null when the key had no entry, since updateStep ignores unknown keys.
            val snapshot = manager.eventLog.runs.value[value.key]
            if (finished && snapshot != null && snapshot.exitCode == 0) {
                // A throwing listener is logged and swallowed so the collector keeps receiving
                // later exit events.
                try {
                    manager.listener(snapshot)
                } catch (e: Exception) {
                    AppLogger.e("FlowExecutionManager", "recording the run of ${value.key} failed", e)
                }
            }
        }
    private companion object {
        internal fun applyExit(isFailed: Boolean, item: ProcessExitEvent, entry: EntryState): EntryState {
            // A report path is looked up only on failure. A passing exit clears any earlier path
            // to null.
            val reportPath = if (isFailed) ReportPaths.pathFrom(entry.logLines) else null
            return entry.copy(outcome = if (isFailed) RunOutcome.FAILED else RunOutcome.PASSED, message = if (isFailed) "Exit code: ${item.exitCode}" else "", endedAt = System.currentTimeMillis(), reportPath = reportPath, artifactPath = item.artifactPath, exitCode = item.exitCode)
        }
    }
}
