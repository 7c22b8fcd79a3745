package app.coverage

/** A resolved pipeline: its step units and the argument flows inserted between them. */
data class UnitGroup(
    val name: String,
    val pipeline: String,
    val tags: Set<String>,
    val steps: List<UnitStep>,
    val args: List<ResolvedIndexed>,
    val program: String?,
) {
    /**
     * In step order. The argument flows in args are not included.
     */
    val units: List<ChainUnit> get() = steps.map { it.unit }
}

/** A step unit with its settings. */
data class UnitStep(
    val unit: ChainUnit,
    val binding: BindingSpec,
)

/** An argument flow and the step position it goes before. */
data class ResolvedIndexed(
    val unit: ChainUnit,
    val step: Int,
)

/** A resolved chain: one entry per link. */
data class UnitBlock(
    val id: String,
    val name: String,
    val entries: List<UnitEntry>,
) {
    /**
     * Nested chains are flattened depth-first, in entry order.
     */
    val units: List<ChainUnit> get() = entries.flatMap { it.units }
}

/** One link of a resolved chain: a pipeline ([group]) or a nested chain ([block]). */
data class UnitEntry(
    val binding: BindingSpec,
    val group: UnitGroup? = null,
    val block: UnitBlock? = null,
) {
    /**
     * A group takes precedence over a block. An entry with neither gives no units.
     */
    val units: List<ChainUnit> get() = group?.units ?: block?.units.orEmpty()
}
