package app.coverage

import kotlinx.serialization.Serializable

/**
 * Per-step (pipeline) or per-slot (chain) settings. Null retry fields fall back to the run's options.
 */
@Serializable
data class BindingSpec(
    /** The step/slot is disabled and is skipped. */
    val skip: Boolean = false,
    val maxAttempts: Int? = null,
    val retryDelayMs: Long? = null,
    val continueOnFailure: Boolean? = null,
    /** Clear the app state before the step/slot starts (ignored for a continued slot). */
    val clearState: Boolean = false,
)
