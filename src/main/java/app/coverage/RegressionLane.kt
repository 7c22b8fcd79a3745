package app.coverage

/**
 * One regression lane: the [itemKeys] it runs and, when the lane is pinned to a single device,
 * that device's [fixedSerial] (`null` otherwise).
 */
data class RegressionLane(
    val fixedSerial: String?,
    val itemKeys: List<String>,
)
