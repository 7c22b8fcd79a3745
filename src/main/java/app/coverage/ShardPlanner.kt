package app.coverage

/** Splits a group's items across its devices by their expected durations. */
internal object ShardPlanner {
    internal const val DEFAULT_DURATION_MS = 30_000L

    /**
     * With [shard] on and more than one serial, hands each item (longest first) to the least loaded
     * serial, keeping the original order inside each group. Otherwise a single lane over all serials.
     */
    fun split(shard: Boolean, items: List<String>, serials: List<String>, timings: Map<String, Long>): ShardPlan {
        if (!shard || serials.size < 2) return ShardPlan.Single(serials, items)
        // The fallback is the median of the known timings (upper middle for an even count): [10,
        // 20, 40, 80] gives 40. With no timings it is 30 s.
        val fallback = timings.values.sorted().let { it.getOrNull(it.size / 2) ?: DEFAULT_DURATION_MS }
        val durationOf = { item: String -> timings[item] ?: fallback }
        val loads = serials.associateWithTo(LinkedHashMap()) { 0L }
        val assigned = HashMap<String, String>()
        for (item in items.sortedByDescending(durationOf)) {
            // On equal loads the earliest serial in the given order wins, since the map keeps
            // insertion order.
            val serial = loads.minBy { it.value }.key
            loads[serial] = loads.getValue(serial) + durationOf(item)
            assigned[item] = serial
        }
        // Every serial gets an entry, empty if it got no items, and items keep their input order.
        return ShardPlan.Grouped(serials.associateWith { serial -> items.filter { assigned[it] == serial } })
    }
}
