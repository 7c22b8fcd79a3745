package app.coverage

/** The opened connection context: the language the flows are pinned to, or none. */
class ConnectionOptions(private val source: String? = null) {
    /** The pinned language tag the context was opened from; null for the device's own language. */
    fun source(): String? = source
}

/** The rule settings handed through to [BuildExecutor]. */
class RuleOptions
