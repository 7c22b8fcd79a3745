package app.coverage

/** The shared queue of an unpinned lane: the lane's device serials ([labels]) and its not yet started [steps]. */
data class Path(val labels: List<String>, val steps: List<Step>)
