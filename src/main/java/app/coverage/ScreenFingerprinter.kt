package app.coverage

import java.security.MessageDigest

/** Fingerprints a screen's hierarchy source so an unchanged screen is not scanned twice. */
object ScreenFingerprinter {
    /** SHA-256 of [source], as lowercase hex. */
    fun fingerprint(source: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** True when [current] differs from [previous], and when nothing was scanned before. */
    fun isChanged(previous: String?, current: String): Boolean = previous != current
}
