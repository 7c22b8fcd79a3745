package app.coverage

import kotlinx.coroutines.delay

/**
 * The callbacks [CommandHandler] drives for each item of a sequence: skip it, or start it once,
 * run its attempts (pausing between them) and finish it with the [AttemptResult].
 */
interface RegressionCommand<T> {
    /** The item is not run; [markup] says why. */
    suspend fun skipScenario(index: Int, item: T, markup: Markup)

    /** Called once before the first attempt; [isContinuation] is true when an earlier item already ran. */
    suspend fun runScenario(index: Int, item: T, isContinuation: Boolean, maxAttempts: Int)

    /** Runs attempt [attempt] (1-based) of the item; true when it passed. */
    suspend fun retryScenario(index: Int, item: T, attempt: Int, maxAttempts: Int): Boolean

    /** Waits between two attempts. */
    suspend fun pause(millis: Long) {
        // The wait is cancellable: cancelling the coroutine during it throws
        // CancellationException.
        delay(millis)
    }

    /** Called once after the last attempt of a run item. */
    suspend fun finishScenario(index: Int, item: T, result: AttemptResult)
}
