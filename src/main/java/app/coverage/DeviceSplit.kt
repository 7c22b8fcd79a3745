package app.coverage

/** How a platform's devices share a mutation run; the runner applies it. */
enum class DeviceSplit { DEFAULT }
