package app.coverage

import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Waits briefly before marking the suite run [SuiteRunTracker.finish]ed, so the
 * run's last item events can still arrive. If [scope] is cancelled during the
 * wait, a warning is logged and the run is finished anyway.
 */
internal class DelayedSuiteFinish(
    private val tracker: SuiteRunTracker,
    private val failed: Boolean,
    private val stopped: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The finally block runs even when delay is cancelled, so finish is always called; the
        // cancellation then still propagates.
        try {
            delay(2000)
        } finally {
            // An inactive scope here means the wait was cut short.
            if (!scope.isActive) {
                AppLogger.w("ParallelExecution", "Suite run announced before its last events could arrive")
            }
            tracker.finish(failed, stopped)
        }
    }
}
