package app.coverage

/** Builds the keys of run entries and chain steps; unique per position and stable across calls. */
object StepKeyFactory {
    /**
     * Example: index 2 and name login give "2:login". The index keeps two steps with the same name
     * apart.
     */
    fun stepKey(index: Int, name: String): String = "$index:$name"
}
