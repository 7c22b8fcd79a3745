package app.coverage

/** A failed attempt of a unit: its [number] (unit index), [error] and [trace]. */
internal data class Attempt(val number: Int?, val error: String?, val trace: String?)
