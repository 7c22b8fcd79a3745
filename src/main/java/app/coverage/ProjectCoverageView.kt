/*
 * Immutable view state; withScreenId returns a copy with only the screen id replaced.
 */
package app.coverage

data class ProjectCoverageView(
    val screenId: String? = null,
    val message: String? = null
) {
    fun withScreenId(id: String?) = copy(screenId = id)
}
