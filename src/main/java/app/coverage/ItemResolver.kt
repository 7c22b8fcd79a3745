/*
 * Turns the selected pipelines and chains into item keys with display titles and history-based
 * duration averages, and builds the SuiteRunTracker for one suite run. The tracker gets two
 * closures: caseRunner maps each reported RegressionItemResult to case outcomes and passes a
 * RunRecord to itemCallback, and outcomeProvider makes aborted outcomes for lane items never
 * reported. Selections and results meet only through KeyFactory.create keys, and titles are read
 * from config's current pipelines and chains lists.
 */
package app.coverage

import ge.devtool.app.model.AppEvent
import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.ConnectedDevice

/**
 * Gives the display names and duration estimates of the selected regression items, from [config] and
 * the kept run history, and builds the [SuiteRunTracker] that turns their results into case outcomes.
 */
internal class ItemResolver(
    private val config: DeviceSource,
    private val testsProvider: () -> List<RunRecord>,
    private val itemCallback: (RunRecord) -> Unit,
    private val completionCallback: (AppEvent.RunCompleted) -> Unit,
) {
    /** Item key -> the title of its pipeline or chain, else its name. */
    fun itemNamesFor(selections: List<Pair<DeviceKey, String>>): Map<String, String> =
        selections.associate { (kind, name) -> KeyFactory.create(kind, name) to titleOf(kind, name) }

    /** Item key -> the average duration of its finished runs; items without history are left out. */
    fun estimatesFor(selections: List<Pair<DeviceKey, String>>): Map<String, Long> {
        // Only PASSED and FAILED runs count toward an average; runs in any other outcome are
        // ignored.
        val history = testsProvider().filter { it.outcome == RunOutcome.PASSED || it.outcome == RunOutcome.FAILED }
        val result = LinkedHashMap<String, Long>()
        for ((kind, name) in selections) {
            val runs = history.filter { it.kind == targetKind(kind) && it.targetName == name }
            // Integer average of the matching runs, e.g. 1000, 1500 and 2001 ms give 4501 / 3 =
            // 1500 ms.
            if (runs.isNotEmpty()) result[KeyFactory.create(kind, name)] = runs.sumOf { it.durationMs } / runs.size
        }
        return result
    }

    /** A tracker expecting every item of [lanes]; it reports finished items and the missing ones as aborted. */
    fun trackerFor(
        selections: List<Pair<DeviceKey, String>>,
        devices: List<ConnectedDevice>,
        lanes: Collection<RegressionLane>,
        itemsByKey: Map<String, List<DeviceRecord>>,
    ): SuiteRunTracker {
        val mapper = CaseOutcomeMapper(CaseResolver(config), itemsByKey)
        // Two selections with the same kind and name share one key, and the later one wins.
        val byKey = selections.associateBy { (kind, name) -> KeyFactory.create(kind, name) }
        // An unknown or null serial gives a Device with null name and platform instead of failing.
        val deviceOf = { serial: String? ->
            devices.firstOrNull { it.serial == serial }
                ?.let { CaseOutcomeMapper.Device(it.displayName, it.platform) }
                ?: CaseOutcomeMapper.Device(null, null)
        }
        // A result whose key matches no selection yields no outcomes and no history record.
        val caseRunner = { _: String, result: RegressionItemResult ->
            val selection = byKey[result.itemKey]
            if (selection == null) {
                emptyList()
            } else {
                val device = deviceOf(result.deviceSerial)
                val outcomes = mapper.buildCaseOutcomes(modeOf(selection.first), selection.second, result, device)
                // The history record goes out once per reported result, before its outcomes are
                // returned to the tracker.
                itemCallback(toRecord(selection, result, device, outcomes))
                outcomes
            }
        }
        val outcomeProvider = { seen: Set<Pair<String, String>>, startedAt: Long ->
            val outcomes = mutableListOf<CaseOutcome>()
            for (lane in lanes) {
                val serial = lane.fixedSerial
                for (itemKey in lane.itemKeys) {
                    // A lane pinned to a serial needs that exact item and serial pair; an unpinned
                    // lane counts a report from any device, e.g. ("chain::smoke", "emu-1") covers
                    // chain::smoke there.
                    val reported = if (serial != null) (itemKey to serial) in seen else seen.any { it.first == itemKey }
                    val selection = byKey[itemKey]
                    // Reported items and keys without a selection get no aborted outcome.
                    if (reported || selection == null) continue
                    outcomes += mapper.buildAbortedOutcomes(
                        modeOf(selection.first), selection.second, itemKey, startedAt, deviceOf(serial),
                    )
                }
            }
            outcomes
        }
        // expectedUnits counts an item once per lane it appears in, so an item in two lanes is
        // expected twice.
        return SuiteRunTracker(
            expectedUnits = lanes.sumOf { it.itemKeys.size },
            clock = System::currentTimeMillis,
            onCompleted = completionCallback,
            caseRunner = caseRunner,
            outcomeProvider = outcomeProvider,
        )
    }

    /**
     * Falls back to the raw name when no pipeline or chain has that id.
     */
    private fun titleOf(kind: DeviceKey, name: String): String =
        when (kind) {
            DeviceKey.PIPELINE -> config.pipelines.value.firstOrNull { it.id == name }?.name
            DeviceKey.CHAIN -> config.chains.value.firstOrNull { it.id == name }?.name
        } ?: name

    /** The history record of one finished item. */
    private fun toRecord(
        selection: Pair<DeviceKey, String>,
        result: RegressionItemResult,
        device: CaseOutcomeMapper.Device,
        outcomes: List<CaseOutcome>,
    ): RunRecord {
        val (kind, name) = selection
        return RunRecord(
            targetName = name,
            key = titleOf(kind, name),
            kind = targetKind(kind),
            timestamp = result.startedAtMs,
            durationMs = result.durationMs,
            outcome = result.state,
            deviceName = device.name,
            elements = outcomes,
            passedSteps = result.units.values.count { it.state == RunOutcome.PASSED },
            totalSteps = result.units.size,
            errorMessage = result.error,
            cancelled = result.stopped,
        )
    }

    /**
     * Pipelines resolve DIRECT and chains GROUPED when the mapper builds their case outcomes.
     */
    private fun modeOf(kind: DeviceKey): ResolveMode =
        when (kind) {
            DeviceKey.PIPELINE -> ResolveMode.DIRECT
            DeviceKey.CHAIN -> ResolveMode.GROUPED
        }

    private fun targetKind(kind: DeviceKey): TargetKind =
        when (kind) {
            DeviceKey.PIPELINE -> TargetKind.PIPELINE
            DeviceKey.CHAIN -> TargetKind.CHAIN
        }
}
