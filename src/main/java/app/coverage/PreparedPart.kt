package app.coverage

/**
 * A part group paired with the unit prepared for it.
 */
data class PreparedPart(
    val group: PartGroup,
    val unit: PreparedMutationUnit
)
