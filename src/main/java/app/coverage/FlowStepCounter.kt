/*
 * Counts the commands in a flow's text by parsing it leniently, returning 0 whenever parsing
 * throws.
 */
package app.coverage

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser

internal object FlowStepCounter {
    fun countSteps(flowText: String): Int = runCatching {
        val parser = FlowCommandParser(lenient = true)
        parser.parse(E2eFlowInput(name = "count", id = "count", source = flowText)).size
    }.getOrDefault(0)
}
