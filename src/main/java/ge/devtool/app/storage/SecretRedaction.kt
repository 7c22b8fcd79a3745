package ge.devtool.app.storage

/**
 * Masks secrets in free text: the values of password/token/secret/API-key entries
 * (`key=value`, `key: value`, `"key": "value"`) and bearer tokens become `***`.
 * Text with nothing to mask comes back equal to the input.
 */
object SecretRedaction {
    const val MASK = "***"

    /**
     * Group 1 is the key and group 2 the separator with its optional quotes. The value ends at
     * whitespace, a quote, `,`, `;`, `&` or `}`, so `"api_key": "abc"` becomes `"api_key": "***"`.
     */
    private val keyedValue = Regex(
        """(?i)\b([\w-]*(?:password|passwd|pwd|secret|token|api[_-]?key|apikey))(["']?\s*[:=]\s*["']?)([^\s"',;&}]+)""",
    )
    /**
     * Trailing `=` padding is masked along with the token.
     */
    private val bearer = Regex("""(?i)\b(bearer\s+)[A-Za-z0-9._~+/-]+=*""")

    fun redact(text: String): String {
        if (text.isEmpty()) return text
        return text
            .replace(keyedValue) { it.groupValues[1] + it.groupValues[2] + MASK }
            .replace(bearer) { it.groupValues[1] + MASK }
    }
}
