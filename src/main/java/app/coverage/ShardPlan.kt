package app.coverage

/** How a device group's items are laid out in lanes. */
internal sealed interface ShardPlan {
    /** Items split up front: device serial -> its item keys, one lane pinned per device. */
    data class Grouped(val groups: Map<String, List<String>>) : ShardPlan

    /** One lane over all [serials]; the runner shards [items] itself. */
    data class Single(val serials: List<String>, val items: List<String>) : ShardPlan
}
