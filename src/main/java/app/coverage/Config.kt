package app.coverage

/**
 * The project's ignore list: source paths kept out of coverage, each stored
 * under its own id in the project's config file.
 */
data class Config(val ignored: Map<String, String> = emptyMap()) {

    /** Whether [path] is an ignored path or lies under one. */
    fun ignores(path: String): Boolean {
        val normalized = path.replace('\\', '/')
        return ignored.values.any { entry ->
            val prefix = entry.replace('\\', '/').trimEnd('/')
            // An empty entry ignores nothing; the `/` check keeps `a/bc` out of entry `a/b`.
            prefix.isNotEmpty() && (normalized == prefix || normalized.startsWith("$prefix/"))
        }
    }

    companion object {
        /** The list of a project with nothing ignored. */
        fun default(): Config = Config()
    }
}
