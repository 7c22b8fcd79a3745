package app.coverage

object ChainExpander {
    /**
     * Разворачивает [chain] в плоский список кейсов в порядке обхода. Вложенные
     * цепочки (`chain::`) раскрываются через [lookup]; уже посещённые имена
     * пропускаются, что защищает от рекурсии.
     */
    fun expand(chain: ChainEntry, lookup: (String) -> ChainEntry?): List<ChainCase> =
        expandChainFrom(chain, lookup, prefix = null, visited = setOf(chain.name))

    /** Путь дочернего узла: корень даёт `c`, ниже — `parent/c` (`3/1/2`). */
    fun joinPath(parent: String?, child: Int): String =
        if (parent == null) child.toString() else "$parent/$child"

    private fun expandChainFrom(
        parent: ChainEntry,
        lookup: (String) -> ChainEntry?,
        prefix: String?,
        visited: Set<String>,
    ): List<ChainCase> {
        // Indexes start at 0 and keep their place when a ref expands to nothing, so [x,
        // chain::missing, y] gives paths "0" and "2".
        return parent.stepRefs.flatMapIndexed { index, ref ->
            val path = joinPath(prefix, index)
            if (ChainRefs.isChainRef(ref)) {
                // An unknown or already visited chain adds no cases. Each branch gets its own copy
                // of visited, so only a cycle on the current path is cut, and a chain under two
                // siblings expands twice.
                lookup(ref.removePrefix("chain::"))?.let { t ->
                    if (t.name !in visited) expandChainFrom(t, lookup, path, visited + t.name)
                    else emptyList()
                }.orEmpty()
            } else {
                listOf(ChainCase(path, ref))
            }
        }
    }

}
