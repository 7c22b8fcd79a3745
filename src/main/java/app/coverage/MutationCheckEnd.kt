/*
 * Serializable enum of the three ways a mutation check can end, under a fixed serial name.
 */
package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.MutationCheckEnd")
enum class MutationCheckEnd { DONE, STOPPED, FAILED }
