package app.coverage

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

/** The one lease on the device, shared by the run kinds: one job holds it at a time. */
class DeviceLease {
    private val mutex = Mutex()
    private val holder = MutableStateFlow<Job?>(null)

    /** Waits until the lease is free and takes it for the caller's job; it is freed when that job completes. */
    suspend fun acquire() {
        // Only a coroutine that has a Job can take the lease, because that job is its owner.
        val job = checkNotNull(currentCoroutineContext()[Job]) { "The lease is taken for a job" }
        // The job is the mutex owner, so the unlock must pass the same job.
        mutex.lock(job)
        holder.value = job
        // Releasing on completion frees the lease even when the job fails or is cancelled.
        job.invokeOnCompletion { release(job) }
    }

    /** Frees the lease at once if [job] holds it; does nothing otherwise. */
    fun release(job: Job?) {
        if (job == null) return
        synchronized(this) {
            // The explicit release and the completion handler can both arrive; only the first one
            // unlocks.
            if (holder.value !== job) return
            holder.value = null
            mutex.unlock(job)
        }
    }

    /** Whether a job holds the lease. */
    val isHeld: Boolean get() = holder.value != null

    /** Waits until nobody holds the lease, without taking it. */
    suspend fun awaitRelease() {
        // This watches the holder, not the mutex, so the lease is never taken.
        holder.first { it == null }
    }
}
