package app.coverage

/** Builds the coverage item shown for a recorded root item. */
object ItemFactory {

    /** [screen] without the source files the project's ignore list [config] keeps out of coverage. */
    fun build(screen: CheckItem, config: Config): CheckItem {
        // Files without a path are always kept.
        val files = screen.body.files.filterNot { observation ->
            observation.path?.let { config.ignores(it) } == true
        }
        // When nothing is filtered out, the same instance is returned.
        if (files.size == screen.body.files.size) return screen
        return screen.copy(body = screen.body.copy(files = files))
    }
}
