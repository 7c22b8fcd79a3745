package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** Status of one test case in a run. */
@Serializable
enum class CaseStatus {
    /**
     * These names are the serialized form, so renaming one breaks reading existing JSON.
     */
    PASSED,
    FAILED,
    ABORTED,
    SKIPPED,
}
