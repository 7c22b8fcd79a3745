package app.coverage

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads how much of the whole project the tests cover.
 *
 * [result] holds the last coverage that was read. [state] holds the current view
 * state, such as a message. [names] holds the parts still left in the queue.
 */
class ProjectCoverage(
    private val scope: CoroutineScope,
    private val collector: ProjectCoverageReader,
    private val itemsSupplier: () -> List<CoverageItem>,
    private val runner: suspend () -> Config,
    private val dispatcher: CoroutineDispatcher,
    private val isDeviceBusy: () -> Boolean,
    private val onPartStart: (String) -> Unit,
    private val delayMillis: Long = 500L
) {
    private val mutableResult = MutableStateFlow<ProjectCoverageResult?>(null)
    val result: StateFlow<ProjectCoverageResult?> = mutableResult.asStateFlow()

    private val mutableState = MutableStateFlow<ProjectCoverageView?>(null)
    val state: StateFlow<ProjectCoverageView?> = mutableState.asStateFlow()

    private val mutableNames = MutableStateFlow<List<String>>(emptyList())
    val names: StateFlow<List<String>> = mutableNames.asStateFlow()

    /** One job is running at a time: starting it again cancels the one before. */
    private var job: Job? = null

    private var queueJob: Job? = null

    /**
     * Volatile because requestStop() may be called from another thread than the one running the
     * queue.
     */
    @Volatile
    private var stopRequested: Boolean = false

    /** Reads the project coverage and publishes it to [result]; errors other than cancellation are logged. */
    fun start() {
        job?.cancel()
        job = scope.launch {
            try {
                val config = runner()
                val items = itemsSupplier()
                // The result is only replaced on success, so a failed read keeps the previous
                // value.
                mutableResult.value = withContext(dispatcher) {
                    collector.buildResult(items = items, config = config)
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that a later start() or a cancelled scope really stops this read;
                // the catch below would otherwise swallow it.
                throw cancellation
            } catch (error: Exception) {
                AppLogger.e("ProjectCoverage", "Couldn't read the project's coverage", error)
            }
        }
    }

    /** Shows a blank state at once and then reads the coverage. */
    fun startFresh() {
        mutableState.value = ProjectCoverageView()
        start()
    }

    fun clearState() {
        mutableState.value = null
    }

    fun showMessage(message: String) {
        mutableState.value = ProjectCoverageView(message = message)
    }

    /** Resets the screen id of the current state, if there is one. */
    fun clearDetail() {
        mutableState.value = mutableState.value?.withScreenId(null)
    }

    /**
     * Goes through these parts one at a time: a part is skipped if the device is
     * busy; otherwise [onPartStart] is called and, once the device is free, the
     * coverage is read. Does nothing while a queue is still running or when
     * [parts] is empty.
     */
    fun enqueue(parts: List<String>) {
        if (queueJob?.isActive == true || parts.isEmpty()) return
        // Cleared here so a stop requested for an earlier queue doesn't end this one.
        stopRequested = false
        mutableNames.value = parts
        queueJob = scope.launch {
            try {
                var reading = false
                var position = 0
                for (part in parts) {
                    if (stopRequested) break
                    // Set before position grows, so the list still includes the current part: for
                    // [a, b, c], at b it shows [b, c].
                    mutableNames.value = parts.drop(position)
                    position++
                    if (isDeviceBusy()) {
                        AppLogger.i("ProjectCoverage", "Skipped $part: another run is using the device")
                        continue
                    }
                    onPartStart(part)
                    reading = true
                    // Polls every delayMillis until the device is free. start() launches its own
                    // job and returns at once, so the queue moves on without waiting, and the next
                    // part's start() cancels a read still running.
                    while (reading) {
                        if (isDeviceBusy()) {
                            delay(delayMillis)
                            continue
                        }
                        reading = false
                        start()
                    }
                }
            } finally {
                // Runs on normal end, stop or cancellation, so the list never keeps stale parts.
                mutableNames.value = emptyList()
            }
        }
    }

    /** Stops the queue before its next part; the parts left are then cleared. */
    fun requestStop() {
        stopRequested = true
    }
}
