package app.coverage

/** Kind of a resolvable run target: a pipeline or a chain. */
enum class DeviceKey { PIPELINE, CHAIN }
