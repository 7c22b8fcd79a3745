package app.coverage

/** Builds the keys of resolved units. */
object NameFactory {
    /** `<prefix><pipelineId>__<index>__<stepId>`. */
    fun create(prefix: String, pipelineId: String, index: Int, stepId: String): String =
        prefix + pipelineId + "__" + index + "__" + stepId
}
