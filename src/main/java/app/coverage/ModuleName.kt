package app.coverage

/** The readable part of a raw module field; `null` when there is none. */
data class ModuleName(val text: String?) {
    companion object {
        /**
         * Surrounding whitespace is dropped. Empty or all-blank input yields a null text.
         */
        fun parse(raw: String): ModuleName = ModuleName(raw.trim().ifEmpty { null })
    }
}
