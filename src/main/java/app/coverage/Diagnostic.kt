package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a break ended: caught by the flow, survived it, or neither could be told. */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.Diagnostic")
enum class Diagnostic { CAUGHT, SURVIVED, INCONCLUSIVE }
