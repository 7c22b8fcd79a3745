/*
 * Builds a chain's coverage: finds the chain by id in the source's current chains, flattens it
 * with ChainExpander, which resolves nested chains against that same list, then turns each leaf
 * ref into a case entry through CaseResolver.
 */
package app.coverage

class CaseCoverageFactory(private val source: DeviceSource) {
    private val resolver = CaseResolver(source)

    /** Собирает покрытие цепочки [chainName]; `null`, если такой цепочки нет. */
    fun buildCoverage(chainName: String): CaseCoverage? {
        val chains = source.chains.value
        val chain = chains.findGroup(chainName) ?: return null
        val steps = ChainExpander.expand(chain) { name -> chains.findGroup(name) }
        return CaseCoverage(
            steps.map { leaf ->
                val subject = resolver.resolveKey(leaf.ref)
                // A blank or whitespace-only external key becomes null, so only non-empty keys are
                // stored.
                CaseEntry(
                    name = subject.name,
                    externalKey = subject.externalKey?.trim()?.takeIf { it.isNotEmpty() },
                )
            },
        )
    }

    private fun List<ChainEntry>.findGroup(name: String): ChainEntry? =
        firstOrNull { it.id == name }
}
