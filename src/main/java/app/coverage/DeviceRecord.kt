package app.coverage

/**
 * One step unit of a resolved regression item: the chain link index ([platform]), the pipeline id
 * ([caseKey]), the step's position in that pipeline ([attempt]) and the step id.
 */
data class DeviceRecord(val platform: Int, val caseKey: String, val attempt: Int, val stepId: String)
