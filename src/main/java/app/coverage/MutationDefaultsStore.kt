/*
 * Keeps one app-wide copy of the mutation-run defaults in a JSON file, using MutationDefaults() as
 * the fallback.
 */
package app.coverage

import ge.devtool.app.storage.ConfigStore

/** App-wide persistence for [MutationDefaults]. */
object MutationDefaultsStore {
    /**
     * Created once with the object, so every caller shares this one store.
     */
    private val store = ConfigStore(
        file = "mutation_defaults.json",
        serializer = MutationDefaults.serializer(),
        default = MutationDefaults(),
    )

    fun load(): MutationDefaults = store.load()

    fun save(defaults: MutationDefaults) {
        store.saveAsync(defaults)
    }
}
