package ge.devtool.app

/** `cases <chain id>`: the cases of a chain in run order, nested chains expanded, each with its external key. */
internal fun Commands.cases(args: List<String>): Int {
    // Exit 2 means a usage error and exit 1 an unknown chain, as in the other commands.
    val chainId = args.firstOrNull() ?: return 2.also { out("Usage: cases <chain id>") }
    val coverage = app.caseCoverageFactory.buildCoverage(chainId) ?: return 1.also { out("Unknown chain: $chainId") }
    out("Chain $chainId: ${coverage.cases.size} case(s)")
    // Numbered from 1, in run order.
    coverage.cases.forEachIndexed { i, case -> out("  ${i + 1}. ${case.name}  ${case.externalKey ?: "(no external key)"}") }
    return 0
}
