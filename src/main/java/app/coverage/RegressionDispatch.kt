package app.coverage

/**
 * Holds the lane plans together with the lane and item-device maps, each keyed by string.
 */
data class RegressionDispatch(
    val plans: List<SuiteLanePlan>,
    val lanes: Map<String, RegressionLane>,
    val itemDevices: Map<String, Set<String>>,
)
