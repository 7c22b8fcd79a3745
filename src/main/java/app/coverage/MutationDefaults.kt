package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remembered defaults for the mutation-run form: max breaks, time budget,
 * which operators are enabled and whether to remember these values.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.MutationDefaults")
data class MutationDefaults(
    val maxBreaks: Int = 20,
    val budgetMinutes: Int = 30,
    val elements: Boolean = true,
    val texts: Boolean = true,
    val remember: Boolean = true,
)
