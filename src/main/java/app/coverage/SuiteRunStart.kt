package app.coverage

/**
 * Everything resolved for a suite run before it starts: the plan request plus the device and unit
 * display names, duration estimates and declared units.
 */
data class SuiteRunStart(
    val request: PlanRequest,
    val deviceNames: Map<String, String>,
    /** Unit key -> display name. */
    val itemNames: Map<String, String>,
    /** Unit key -> its estimated duration in milliseconds. */
    val estimatesMs: Map<String, Long>,
    /** Unit key -> its declared units. */
    val itemUnits: Map<String, List<DeviceRecord>>,
)
