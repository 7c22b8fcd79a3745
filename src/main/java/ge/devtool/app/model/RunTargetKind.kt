package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** What a completed run executed: one pipeline, a chain of them, or a regression suite. */
@Serializable
enum class RunTargetKind {
    /**
     * Serialized by constant name; a rename breaks reading existing JSON.
     */
    PIPELINE,
    CHAIN,
    SUITE,
}
