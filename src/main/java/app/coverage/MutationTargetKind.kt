package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The three mutation target shapes. */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.MutationTargetKind")
enum class MutationTargetKind { UNIT, SCENARIO, CHAIN }
