package app.coverage

import kotlinx.serialization.Serializable

/** A stored coverage file: the recorded items, root items having no parent. */
@Serializable
data class CoverageFile(
    val items: List<CheckItem>,
)
