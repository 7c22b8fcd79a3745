package app.coverage

/**
 * A part group paired with the unit prepared for it.
 */
data class PreparedPart(
    val group: MutationDevices.Group,
    val unit: PreparedMutationUnit
)
