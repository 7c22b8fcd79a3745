/*
 * Turns one regression item into CaseOutcome values. In DIRECT mode it yields a single outcome for
 * the given key. Otherwise the records stored under the item key are split into retry groups, and
 * each group's units, looked up in item.units by the record's list index, are merged into one
 * outcome whose start time follows the previous group's end. buildAbortedOutcomes reuses the same
 * grouping to emit zero-duration ABORTED outcomes.
 */
package app.coverage

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.DevicePlatform

/**
 * Maps one regression item into suite case outcomes, grouping retried work units
 * into one outcome per case. Case names are resolved through [resultFactory].
 */
internal class CaseOutcomeMapper(
    private val resultFactory: CaseResolver,
    private val casesByKey: Map<String, List<DeviceRecord>>,
) {
    data class Device(val name: String?, val platform: DevicePlatform?)

    fun buildCaseOutcomes(
        mode: ResolveMode,
        key: String,
        item: RegressionItemResult,
        device: Device,
    ): List<CaseOutcome> {
        if (mode == ResolveMode.DIRECT) {
            val status = if (item.state == RunOutcome.PASSED) CaseStatus.PASSED else CaseStatus.FAILED
            return listOf(resultFactory.resolveKey(key).toOutcome(status, item.startedAtMs, item.durationMs, item.attempts, item.error, device.name, device.platform))
        }
        /**
         * Starts at the item's start and advances by each group's summed duration, so groups sit
         * end to end: a 300 ms group starting at 1000 puts the next one at 1300.
         */
        var cursor = item.startedAtMs
        return groupRetries(item.itemKey).map { group ->
            val groupUnits = group.map { (index, _) -> item.units[index] }
            // A unit missing from item.units counts as 0 ms.
            val duration = groupUnits.sumOf { it?.durationMs ?: 0L }
            val status = resolveStatus(groupUnits, item.stopped)
            // The first unit error in the group wins; the item-level error is only a fallback, and
            // only when the group failed.
            val error = groupUnits.firstNotNullOfOrNull { it?.error }
                ?: if (status == CaseStatus.FAILED) item.error else null
            // The case name comes from the group's first record, and the start count from its
            // first unit, defaulting to 1.
            val caseOutcome = resultFactory.resolveKey(group.first().second.caseKey).toOutcome(status, cursor, duration, groupUnits.firstOrNull()?.starts ?: 1, error, device.name, device.platform)
            cursor += duration
            caseOutcome
        }
    }

    /**
     * Each aborted outcome carries the device name as its reason and a duration of 0.
     */
    fun buildAbortedOutcomes(
        mode: ResolveMode, key: String, groupKey: String,
        startedAtMs: Long, device: Device,
    ): List<CaseOutcome> =
        (if (mode == ResolveMode.DIRECT) listOf(key)
        else groupRetries(groupKey).map { it.first().second.caseKey })
            .map { caseKey -> resultFactory.resolveKey(caseKey).toOutcome(CaseStatus.ABORTED, startedAtMs, 0, reason = device.name, resultPlatform = device.platform) }

    /** Consecutive records of the same case on the same platform with a rising attempt form one retry group. */
    private fun groupRetries(key: String): List<List<Pair<Int, DeviceRecord>>> {
        val groups = mutableListOf<MutableList<Pair<Int, DeviceRecord>>>()
        for ((index, record) in casesByKey[key].orEmpty().withIndex()) {
            val previous = groups.lastOrNull()?.last()?.second
            // Records (A, ios, 1), (A, ios, 2), (A, android, 1) give groups [0, 1] and [2]; a
            // repeated or lower attempt number starts a new group.
            if (previous != null && previous.platform == record.platform && previous.caseKey == record.caseKey && record.attempt > previous.attempt) {
                groups.last().add(index to record)
            } else groups.add(mutableListOf(index to record))
        }
        return groups
    }

    private fun resolveStatus(units: List<SuiteUnitResult?>, stopped: Boolean): CaseStatus {
        val outcomes = units.mapNotNull { it?.state }
        return when {
            // The order matters: any failure beats an abort, and ABORTED applies only when stopped
            // and some unit has no state. Units [PASSED, null] give ABORTED if stopped and PASSED
            // otherwise, while all-null units that are not stopped give SKIPPED.
            outcomes.any { it == RunOutcome.FAILED } -> CaseStatus.FAILED
            stopped && outcomes.size < units.size -> CaseStatus.ABORTED
            outcomes.any { it == RunOutcome.PASSED } -> CaseStatus.PASSED
            else -> CaseStatus.SKIPPED
        }
    }
}
