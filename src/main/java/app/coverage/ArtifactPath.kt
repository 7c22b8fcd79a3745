package app.coverage

import java.util.concurrent.atomic.AtomicInteger

/**
 * A target folder for evidence files with a sequential numbering counter. [isDirectory] is true when
 * [path] is the per-case folder itself, false when it is a root under which files are numbered.
 */
internal class ArtifactPath(val path: String, val isDirectory: Boolean) {
    /** The per-case folder, or null when the path isn't one. */
    fun directoryPath(): String? = path.takeIf { isDirectory }

    /** The part of [path] before its last `/` when it isn't a directory path, or null when there is none. */
    fun parentPath(): String? = path.takeIf { !isDirectory }?.substringBeforeLast('/', "")?.ifEmpty { null }

    /** A sequentially numbered path for [name] under [path]. */
    fun nextPath(name: String): String {
        // First call gives `0001`. Past 9999 the number grows to five digits, and [extractName] no
        // longer recognises the leaf.
        val number = counter.incrementAndGet().toString().padStart(4, '0')
        return "$path/$number-${sanitize(name)}"
    }

    /**
     * The counter belongs to this instance, so two instances over the same path number
     * independently. It is atomic, so concurrent calls get distinct numbers.
     */
    private val counter = AtomicInteger()

    /** Path helpers for building and parsing evidence folders. */
    companion object {
        /** A path for a record under the given (sanitized) profile prefix. */
        fun create(profilePrefix: String, recordId: Long, isFlow: Boolean): ArtifactPath {
            // Example: prefix "my app", record 7 gives the per-case folder `coverage_my_app_7` for
            // a flow, else the root `my_app/7`.
            val prefix = if (isFlow) coverageName(profilePrefix, recordId) else "${sanitize(profilePrefix)}/$recordId"
            return ArtifactPath(prefix, isFlow)
        }

        /** The coverage folder name for a record within a profile. */
        fun coverageName(profilePrefix: String, recordId: Long): String = "coverage_${sanitize(profilePrefix)}_$recordId"

        /**
         * Inverse of [nextPath]'s leaf: recovers the name from a numbered leaf
         * (`0002-payment-home` → `payment-home`), or null when [leaf] isn't `<4-digit counter>-<name>`.
         */
        fun extractName(leaf: String): String? {
            val dash = leaf.indexOf('-')
            // The first dash must sit exactly at index 4 behind four digits, so `12345-x` or
            // `12a4-x` is rejected. Later dashes stay in the name.
            if (dash != 4 || !leaf.take(4).all(Char::isDigit)) return null
            return leaf.substring(dash + 1).ifEmpty { null }
        }

        // Example: "Pay Home/v2" becomes `Pay_Home_v2`; since `/` is replaced, a name can't add a
        // folder level.
        fun sanitize(value: String): String = value.replace(UNSAFE_CHARS, "_")

        private val UNSAFE_CHARS = Regex("[^A-Za-z0-9._-]")
    }
}
