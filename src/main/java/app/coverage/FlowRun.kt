package app.coverage

import kotlinx.serialization.Serializable

/**
 * A past run of the flow [name]. [id] is the run's start (epoch ms); [screenName] is the name
 * its coverage is stored under, if any.
 */
@Serializable
data class FlowRun(
    val id: Long,
    val name: String,
    val screenName: String? = null,
)
