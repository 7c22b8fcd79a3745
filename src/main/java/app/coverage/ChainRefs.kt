package app.coverage

/** Prefixes of chain link references. */
object ChainRefs {
    /** A link to another chain, `chain::<id>`. */
    fun isChainRef(ref: String): Boolean = ref.startsWith("chain::")

    /** A link to an inline chain element, `inline::<id>`. */
    fun isElement(ref: String): Boolean = ref.startsWith("inline::")
}
