package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a fix for a run's part goes: the unit (flow) id [unitId] that
 * Apply fix edits, and its [displayName].
 */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.FixSuggestion")
data class FixSuggestion(val unitId: String, val displayName: String) {
    companion object {
        /**
         * Same as the constructor; both fields are stored as given, without checks.
         */
        fun create(unitId: String, displayName: String): FixSuggestion = FixSuggestion(unitId, displayName)
    }
}
