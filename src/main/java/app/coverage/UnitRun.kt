package app.coverage

private data class UnitRun(val durationMs: Long?, val error: String?)
