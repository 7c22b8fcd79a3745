package app.coverage

/**
 * One runnable flow of a resolved artifact.
 *
 * @property key unique key, `<prefix><pipelineId>__<index>__<stepId>`.
 * @property name the flow's title.
 * @property flowText the flow text, adapted to the platform.
 * @property label name of the enclosing pipeline.
 * @property source id of the original flow.
 */
data class ChainUnit(
    val key: String,
    val name: String,
    val flowText: String,
    val label: String?,
    val source: String?,
)
