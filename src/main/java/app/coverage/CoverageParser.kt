package app.coverage

/** Reads the stored coverage of a tagged run. */
object CoverageParser {

    /**
     * The coverage stored under [tag] in [repository], with [config] applied to each root item;
     * null when nothing is stored.
     */
    fun parse(repository: ExecutionDriver, tag: String, config: Config): PastRunCoverage? {
        // No stored file means no coverage, which is not the same as empty coverage.
        val file = repository.loadSingle(tag) ?: return null
        // Only root items count; child items are not read.
        val roots = file.items.filter { it.parent == null }.map { ItemFactory.build(it, config) }
        return CoverageReports.coverageOf(roots)
    }
}
