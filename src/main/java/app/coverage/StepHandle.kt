package app.coverage

/** Handle of the runner/app session a scenario step attached to; given back to the driver to retry in it. */
data class StepHandle(val sessionId: String)
