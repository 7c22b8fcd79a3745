/*
 * Returns a copy of an artifact where the unit of every step has been passed through the
 * transform. This covers the artifact's own group and every group reached through block entries,
 * at any nesting depth.
 */
package app.coverage

/** Small tree-transform helper that applies a transform to every unit of an artifact. */
object SuitePlanMapper {
    fun mapUnits(artifact: ArtifactRef, transform: (ChainUnit) -> ChainUnit): ArtifactRef {
        // A null group or block stays null. Only steps inside groups are transformed.
        val group = artifact.group?.let { mapGroup(it, transform) }
        val block = artifact.block?.let { mapBlock(it, transform) }
        return artifact.copy(
            group = group,
            block = block,
        )
    }

    /**
     * Each entry can hold both a group and a nested block. Recursing into both reaches every
     * level.
     */
    private fun mapBlock(block: UnitBlock, transform: (ChainUnit) -> ChainUnit): UnitBlock {
        return block.copy(
            entries = block.entries.map { entry ->
                entry.copy(
                    group = entry.group?.let { mapGroup(it, transform) },
                    block = entry.block?.let { mapBlock(it, transform) },
                )
            },
        )
    }

    private fun mapGroup(group: UnitGroup, transform: (ChainUnit) -> ChainUnit): UnitGroup {
        return group.copy(
            steps = group.steps.map { step ->
                step.copy(unit = transform(step.unit))
            },
        )
    }
}
