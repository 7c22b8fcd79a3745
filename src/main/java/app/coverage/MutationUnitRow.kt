package app.coverage

/** One flow row of a mutation start request: its name and step count. */
data class MutationUnitRow(val name: String, val steps: Int)
