package app.coverage

import ge.devtool.app.model.AppEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** The progress of the current run step, plus the app-wide event channel in the companion. */
class EventBus {
    /** A progress event. */
    interface Event

    /** Step [index] ([stepKey], [stepTitle]) of scenario [scenarioName] started in run [runId]. */
    data class Started(
        val runId: String,
        val scenarioName: String,
        val stepKey: String,
        val stepTitle: String,
        val index: Int
    ) : Event

    /**
     * A StateFlow keeps only the latest event, and a Started equal to the current one emits
     * nothing new.
     */
    private val current = MutableStateFlow<Event?>(null)

    /** The current progress; null while no step runs. */
    val progress: StateFlow<Event?> = current

    /** Makes [event] the current progress. */
    fun post(event: Event) {
        current.value = event
    }

    /** Clears the current progress. */
    fun finish() {
        // Collectors see null, which means no step is running.
        current.value = null
    }

    companion object {
        /**
         * There is no replay: subscribers see only events published after they subscribe, and up
         * to 64 events are buffered for slow subscribers.
         */
        private val appEvents = MutableSharedFlow<AppEvent>(extraBufferCapacity = 64)

        /** The app-wide events, as each one is published. */
        val events: SharedFlow<AppEvent> = appEvents

        /** Hands [event] to the app-wide listeners. */
        fun publish(event: AppEvent) {
            // tryEmit never suspends. It drops the event when the buffer is full, and an event
            // published with no subscribers is lost.
            appEvents.tryEmit(event)
        }
    }
}
