package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** Overall result of a finished run, as published in [AppEvent.RunCompleted]. */
@Serializable
enum class RunResult {
    /**
     * Constants serialize by name; renaming one breaks decoding of existing JSON.
     */
    PASSED,
    FAILED,
    INCOMPLETE,

    /** The run ended without a result (cancelled, or not every unit ran). */
    NONE,
}
