package app.coverage

data class ProjectCoverageView(
    val screenId: String? = null
) {
    fun withScreenId(id: String?) = copy(screenId = id)
}
