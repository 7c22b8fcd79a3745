package app.coverage

/**
 * Assigns each unit of an artifact an id built from the group index, the unit's position and its
 * sanitized source, and parses those indices back out of such ids.
 */
object UnitIdAssigner {
    /** Characters that may not appear in a generated id; each is replaced by `-`. */
    private val nonIdChars = Regex("[^A-Za-z0-9.-]")

    /**
     * Rewrite every unit of [artifact] (including grouped units) with an id of the form
     * `<index>_<position>_<source>` and rename the artifact to `<index>_<name>`.
     * Throws [IllegalArgumentException] when two units share a key.
     */
    fun assignUnitIds(index: Int, name: String, artifact: ArtifactRef): ArtifactRef {
        val groupPrefix = formatIndex(index)
        val ids = LinkedHashMap<String, String>()
        // This index shadows the parameter and is the unit's position. For example, group 7,
        // position 12, source "a b" gives "007_012_a-b".
        artifact.units.forEachIndexed { index, unit ->
            ids[unit.key] = "${groupPrefix}_${formatIndex(index)}_${sanitize(unit.source ?: unit.key)}"
        }
        // Duplicate keys overwrite one map entry, so a size mismatch is how they are detected.
        require(ids.size == artifact.units.size) { "${artifact.name}: unit ids must be unique" }

        // getValue throws for any mapped unit whose key was not among artifact.units.
        return SuitePlanMapper.mapUnits(artifact) { unit ->
            unit.copy(key = ids.getValue(unit.key))
        }.copy(id = "${groupPrefix}_${sanitize(name)}")
    }

    fun parseIndex(id: String): Int? = id.substringBefore('_').toIntOrNull()

    fun parseItemIndex(key: String): Int? {
        // The limit keeps underscores inside the sanitized source from producing extra parts.
        val parts = key.split('_', limit = 3)
        return if (parts.size == 3) {
            parts[1].toIntOrNull()
        } else {
            null
        }
    }

    /**
     * Pads to at least three digits; 1000 and above keep their full length.
     */
    private fun formatIndex(index: Int): String = index.toString().padStart(3, '0')

    private fun sanitize(value: String): String = value.replace(nonIdChars, "-")
}
