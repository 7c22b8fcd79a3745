package ge.devtool.app.e2e.engine

/**
 * A flow to parse.
 *
 * @property name the flow's display name, [id] its key.
 * @property source the flow's Maestro-style YAML text.
 */
data class E2eFlowInput(
    val name: String,
    val id: String,
    val source: String,
)
