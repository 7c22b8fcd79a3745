package app.coverage

/** One resolved pipeline ([group]) or chain ([block]), ready to run. */
data class ArtifactRef(
    val kind: DeviceKey,
    val id: String,
    val name: String,
    val tags: List<String>,
    val group: UnitGroup? = null,
    val block: UnitBlock? = null,
) {
    /** Step units in traversal order (argument units excluded). */
    val units: List<ChainUnit> get() = group?.units ?: block?.units.orEmpty()
}
