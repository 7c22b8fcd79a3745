package app.coverage

/** The schedule of one device: its serial [key], display [name] and [steps]. */
data class Track(val key: String, val name: String, val steps: List<Step>)
