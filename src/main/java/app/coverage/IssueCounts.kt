package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Break tallies by severity. For a mutation check, [critical] counts the
 * caught breaks, [high] the survived ones and [medium] the inconclusive ones.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.IssueCounts")
data class IssueCounts(
    val critical: Int,
    val high: Int,
    val medium: Int,
    val low: Int,
    val info: Int,
)
