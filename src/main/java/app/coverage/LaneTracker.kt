/*
 * Turns tagged run entries and run records into PastRun values, resolves their coverage on the
 * dispatcher and publishes them in a key-to-run map through states. addRecord and addSummary both
 * feed askForCoverage, while remove drops a key and bumps its generation so that late resolves are
 * ignored. The companion functions check whether a stored run still matches an entry's tag and
 * outcome.
 */
package app.coverage

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Resolves the coverage of tagged runs in the background on [dispatcher] and publishes each
 * result under its run key.
 */
internal class LaneTracker(
    private val scope: CoroutineScope,
    private val repository: ExecutionDriver,
    private val configProvider: () -> Config,
    private val dispatcher: CoroutineDispatcher,
) {
    private val _states = MutableStateFlow<Map<String, PastRun>>(emptyMap())
    val states: StateFlow<Map<String, PastRun>> = _states.asStateFlow()

    /** Bumped on [remove] so an in-flight async resolve discards its result instead of resurrecting the key. */
    private val generations = ConcurrentHashMap<String, Int>()

    /**
     * Entries without a tag, or with an outcome other than PASSED or FAILED, are skipped;
     * addSummary accepts any outcome.
     */
    fun addRecord(entry: EntryState) {
        val tag = entry.coverageTag ?: return
        if (!entry.outcome.isConclusive()) return
        askForCoverage(
            key = entry.stepId,
            value = PastRun(
                startedAtMs = entry.startedAtMs,
                durationMs = entry.durationMs,
                passed = entry.outcome == RunOutcome.PASSED,
                device = entry.deviceName,
                coverageKey = tag,
            ),
        )
    }

    fun addSummary(item: RunRecord) {
        val tag = item.tag ?: return
        askForCoverage(
            key = item.key,
            value = PastRun(
                startedAtMs = item.timestamp,
                durationMs = item.durationMs,
                passed = item.outcome == RunOutcome.PASSED,
                device = item.deviceName,
                coverageKey = tag,
            ),
        )
    }

    /**
     * merge stores 1 for an unseen key and otherwise adds 1, so any resolve launched before this
     * call sees a different generation and publishes nothing.
     */
    fun remove(key: String) {
        generations.merge(key, 1) { a, b -> a + b }
        _states.update { it - key }
    }

    private fun askForCoverage(key: String, value: PastRun) {
        val generation = generations[key] ?: 0
        scope.launch(dispatcher) {
            val tag = value.coverageKey ?: return@launch
            // A null parse result publishes nothing, so any earlier entry under the key stays in
            // place.
            val coverage = CoverageParser.parse(repository, tag, configProvider()) ?: return@launch
            _states.update { map ->
                when {
                    (generations[key] ?: 0) != generation -> map
                    // A stored run that started later wins, so an older resolve finishing last
                    // cannot overwrite a newer run; equal start times are replaced.
                    map[key]?.let { stored -> stored.startedAtMs > value.startedAtMs } == true -> map
                    else -> map + (key to value.copy(coverage = coverage))
                }
            }
        }
    }

    companion object {
        /** Returns [record] if it carries the entry's tag and the entry's outcome is conclusive. */
        fun matchRecord(record: PastRun?, entry: EntryState?): PastRun? {
            val tag = entry?.coverageTag
            val conclusive = entry?.outcome?.isConclusive() == true
            return selectMatching(record, tag, conclusive)
        }

        /**
         * Returns null when the record has no coverage key; otherwise returns the record only if
         * conclusive and the tags are equal, so a null tag never matches.
         */
        fun selectMatching(record: PastRun?, tag: String?, conclusive: Boolean): PastRun? {
            val recordTag = record?.coverageKey ?: return null
            return record.takeIf { conclusive && tag == recordTag }
        }

        /** Only passed or failed outcomes count as conclusive. */
        private fun RunOutcome.isConclusive(): Boolean =
            this == RunOutcome.PASSED || this == RunOutcome.FAILED
    }
}
