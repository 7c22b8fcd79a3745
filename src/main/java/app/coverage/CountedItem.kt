package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The tallies of one named check. */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.CountedItem")
data class CountedItem(val name: String, val count: IssueCounts)
