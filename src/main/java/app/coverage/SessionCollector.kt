package app.coverage

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.ConnectedDevice
import java.util.concurrent.ConcurrentHashMap

/**
 * Collects what happened to each slot of one chain scan on [device], by tree path
 * ([ChainExpander.joinPath]: `i` for a top slot, `i/j` inside a nested chain), and turns it
 * into one [CaseOutcome] per expanded case.
 */
class SessionCollector internal constructor(
    private val resolver: CaseResolver,
    private val device: ConnectedDevice,
) {
    private data class Mark(
        val status: CaseStatus,
        val startedAt: Long,
        val ref: String? = null,
        val endedAt: Long = 0L,
        val attempt: Int = 1,
        val error: String? = null,
    )

    /**
     * Keyed by tree path. It is concurrent because marks for different slots may be written from
     * different coroutines.
     */
    private val marks = ConcurrentHashMap<String, Mark>()

    /** A nested chain starts at [label]: what was recorded under it before (an earlier attempt) is dropped. */
    fun startGroup(label: String) {
        /**
         * The trailing "/" matters: label "1" drops "1/0" but keeps "10" and "1" itself.
         */
        marks.keys.removeIf { it.startsWith("$label/") }
    }

    fun markSkipped(path: String) {
        marks[path] = Mark(CaseStatus.SKIPPED, System.currentTimeMillis())
    }

    /** The slot at [path] started running [ref]; until it finishes it counts as aborted. */
    fun markStarted(path: String, ref: String) {
        // A slot that starts but never finishes stays ABORTED.
        marks[path] = Mark(CaseStatus.ABORTED, System.currentTimeMillis(), ref)
    }

    fun markFinished(path: String, result: AttemptResult, error: String?) {
        val now = System.currentTimeMillis()
        // A finish with no recorded start is treated as starting now, giving a duration of 0.
        val started = marks[path] ?: Mark(CaseStatus.ABORTED, now)
        val status = when (result.status) {
            AttemptStatus.PASSED -> CaseStatus.PASSED
            AttemptStatus.FAILED -> CaseStatus.FAILED
            AttemptStatus.SKIPPED -> CaseStatus.SKIPPED
        }
        // The start time and ref of the start mark are kept.
        marks[path] = started.copy(status = status, endedAt = now, attempt = result.attemptNumber, error = error)
    }

    /**
     * One outcome per case: its own mark, else SKIPPED when a slot above it was skipped, else
     * ABORTED (never reached) from [startTime].
     */
    fun collect(cases: List<ChainCase>, startTime: Long): List<CaseOutcome> {
        val now = System.currentTimeMillis()
        return cases.map { case ->
            val mark = marks[case.path] ?: skippedAbove(case.path)
            val subject = resolver.resolveKey(mark?.ref ?: case.ref)
            if (mark == null) {
                subject.toOutcome(CaseStatus.ABORTED, startTime, 0L, reason = device.displayName, resultPlatform = device.platform)
            } else {
                // A mark not yet finished is measured up to now.
                val end = if (mark.endedAt > 0L) mark.endedAt else now
                subject.toOutcome(
                    status = mark.status,
                    startedAt = mark.startedAt,
                    durationMs = if (mark.status == CaseStatus.SKIPPED) 0L else end - mark.startedAt,
                    attempt = mark.attempt,
                    error = mark.error,
                    reason = device.displayName,
                    resultPlatform = device.platform,
                )
            }
        }
    }

    private fun skippedAbove(path: String): Mark? {
        // Walks upward: "1/2/3" checks "1/2" and then "1". Only a SKIPPED ancestor counts; a top
        // slot has no parent.
        var parent = path.substringBeforeLast('/', "")
        while (parent.isNotEmpty()) {
            marks[parent]?.takeIf { it.status == CaseStatus.SKIPPED }?.let { return it }
            parent = parent.substringBeforeLast('/', "")
        }
        return null
    }
}
