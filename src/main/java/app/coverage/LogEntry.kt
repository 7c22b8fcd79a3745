/*
 * Holds an optional duration in milliseconds and an optional error text.
 */
package app.coverage

internal data class LogEntry(val durationMs: Long?, val error: String?)
