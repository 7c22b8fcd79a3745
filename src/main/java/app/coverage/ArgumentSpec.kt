package app.coverage

import kotlinx.serialization.Serializable

/** An extra flow [stepId] inserted before step [position] of a pipeline. */
@Serializable
data class ArgumentSpec(
    val stepId: String,
    val position: Int,
) {
    companion object {
        /**
         * Combines a target's own specs with the inherited [outer] ones: an outer spec overrides
         * the own spec with the same step id. Own entries not overridden come first, order kept.
         */
        fun merge(own: List<ArgumentSpec>, outer: List<ArgumentSpec>): List<ArgumentSpec> {
            // Holds the outer ids, so each own spec is checked against the set.
            val overridden = outer.mapTo(HashSet()) { it.stepId }
            // For example, own [a@1, b@2] and outer [b@5] give [a@1, b@5].
            return own.filter { it.stepId !in overridden } + outer
        }
    }
}
