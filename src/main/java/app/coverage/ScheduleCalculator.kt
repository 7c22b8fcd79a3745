/*
 * Builds and updates an immutable schedule state made of device tracks and shared paths.
 * buildLayout turns regression lanes into per-device step chains. Pinned lanes go straight to
 * their device, unpinned lanes become Paths shared by the lane's devices, and longestPath
 * estimates the overall length. When updates arrive, ensureStep and updateStep add or change steps
 * on a device track, drop a newly added step from its shared path, and raise the estimate through
 * withEstimate. withWindow freezes the state once; after that, ensureStep and withWindow return
 * the state unchanged.
 */
package app.coverage

object ScheduleCalculator {

    /**
     * Looks up steps by label. Example fallback: durations 300, 100 and 200 sort to [100, 200,
     * 300], and index 3/2=1 gives 200. An empty map gives ShardPlanner.DEFAULT_DURATION_MS.
     */
    class StepFactory(
        private val labels: Map<String, String>,
        private val durations: Map<String, Long>,
    ) {
        // Median of the known durations, used for steps without a recorded duration
        private val fallbackDuration = durations.values.sorted().let { it.getOrNull(it.size / 2) ?: ShardPlanner.DEFAULT_DURATION_MS }

        fun durationOf(label: String) = durations[label] ?: fallbackDuration

        fun labelOf(label: String) = labels[label] ?: label

        /**
         * estimate holds the raw recorded duration, or null when the label is unknown, while
         * fallbackMs is always filled through durationOf.
         */
        fun createStep(
            label: String,
            kind: StepKind = StepKind.PLAIN,
            duration: Long? = null,
        ) = Step(
            label = label,
            displayLabel = labelOf(label),
            kind = kind,
            duration = duration,
            estimate = durations[label],
            fallbackMs = durationOf(label),
        )
    }

    // Unpinned items are assigned greedily to the least loaded device of their lane
    fun longestPath(deviceChains: Map<String, List<String>>, regressions: RegressionDispatch, factory: StepFactory): Long {
        // Each device starts at the sum of its pinned chain durations.
        val totals = deviceChains.mapValuesTo(mutableMapOf()) { (_, labels) ->
            labels.sumOf { factory.durationOf(it) }
        }
        for (lane in regressions.plans) {
            val regression = regressions.lanes[lane.childRunKey] ?: continue
            // Pinned items are already in the chains, so they are skipped to avoid counting them
            // twice.
            if (regression.fixedSerial != null) continue
            for (label in regression.itemKeys) {
                // Example: A totals 500 and B totals 200, and the items take 300 and 100. The
                // first item goes to B, which reaches 500. The second item finds a tie,
                // minByOrNull keeps the first minimum, and A reaches 600. A lane with no devices
                // drops its items.
                val target = lane.deviceSerials.minByOrNull { totals[it] ?: 0L } ?: continue
                totals[target] = (totals[target] ?: 0L) + factory.durationOf(label)
            }
        }
        return totals.values.maxOrNull() ?: 0L
    }

    fun buildLayout(
        devices: Map<String, String>,
        regressions: RegressionDispatch,
        factory: StepFactory,
    ): Triple<List<Track>, List<Path>, Long> {
        // Insertion order is kept so that devices missing from the devices map stay in lane order.
        val deviceChains = LinkedHashMap<String, MutableList<String>>()
        val sharedPaths = ArrayList<Path>()
        for (lane in regressions.plans) {
            val regression = regressions.lanes[lane.childRunKey] ?: continue
            val fixed = regression.fixedSerial
            if (fixed != null) {
                // Several lanes pinned to one device append to its chain in plan order.
                deviceChains.getOrPut(fixed) { mutableListOf() }.addAll(regression.itemKeys)
            } else {
                for (serial in lane.deviceSerials) {
                    // Devices of unpinned lanes still get a track and a zero total, even without
                    // pinned items.
                    deviceChains.putIfAbsent(serial, mutableListOf())
                }
                // Unpinned items live only in the shared Path, not in any device chain.
                sharedPaths.add(Path(lane.deviceSerials, regression.itemKeys.map(factory::createStep)))
            }
        }
        // Known devices keep their order, unknown ones follow
        val orderedSerials = (devices.keys.filter(deviceChains::containsKey) + deviceChains.keys.filter {
            it !in devices
        })
        val tracks = orderedSerials.map { serial ->
            Track(serial, devices[serial] ?: serial, deviceChains.getValue(serial).map(factory::createStep))
        }
        // longestPath gets the chains before any shared item is placed, and it places those items
        // itself.
        return Triple(tracks, sharedPaths, longestPath(deviceChains, regressions, factory))
    }

    fun ensureStep(state: KeyFactory, path: String, device: String, estimateFallbackMs: Long, factory: StepFactory): KeyFactory {
        if (state.windowStart != null) return state
        // A TIMED step with this label on this device means the step was already ensured.
        if (state.tracks.any { track ->
                track.key == device && track.steps.any { it.label == path && it.kind == StepKind.TIMED }
            }) return state
        var inserted = false
        val tracks = state.mapTrack(device) { track ->
            track.ensureTrackStep(path, estimateFallbackMs, factory) { inserted = true }
        }
        // Only a newly appended step is removed from a shared path. Converting an existing PLAIN
        // step leaves the paths as they are.
        val paths = if (inserted) state.paths.updateChain(path, device) else state.paths
        return withEstimate(state.copy(tracks = tracks, paths = paths))
    }

    fun updateStep(
        state: KeyFactory,
        path: String,
        device: String,
        kind: StepKind,
        windowMs: Long,
        duration: Long?,
        factory: StepFactory,
        labels: Pair<String?, String?>,
        retry: Int,
    ): KeyFactory {
        val startLabel = labels.first
        val endLabel = labels.second
        var inserted = false
        // mapTrack appends a new track named after the device when none exists.
        val tracks = state.mapTrack(device) {
            it.upsertTrackStep(windowMs, duration, { inserted = true }, factory, path, kind, startLabel, endLabel, retry)
        }
        val paths = if (inserted) state.paths.updateChain(path, device) else state.paths
        return withEstimate(state.copy(tracks = tracks, paths = paths))
    }

    fun withWindow(state: KeyFactory, ms: Long, fixed: Boolean, label: String?): KeyFactory {
        if (state.windowStart != null) return state
        // Steps get the rendered label, while windowLabel keeps the raw one.
        val startLabel = label?.let { Markup.Text(it).render() }
        val tracks = state.tracks.map { track ->
            track.copy(steps = track.steps.map { step ->
                when (step.kind) {
                    // PLAIN steps keep their windowMs, and TIMED steps take the window start.
                    // Other kinds stay as they are.
                    StepKind.PLAIN -> step.copy(kind = StepKind.TAGGED, startLabel = startLabel)
                    StepKind.TIMED -> step.copy(kind = StepKind.TAGGED, windowMs = ms, startLabel = startLabel)
                    else -> step
                }
            })
        }
        // At window start, every FAILED outcome becomes FLAKY.
        val paths = state.outcomes.mapValues { (_, byKey) ->
            byKey.mapValues { (_, outcome) -> if (outcome == RunOutcome.FAILED) RunOutcome.FLAKY else outcome }
        }
        return state.copy(outcomes = paths, tracks = tracks, windowStart = ms, windowFixed = fixed, windowLabel = label)
    }

    fun withEstimate(state: KeyFactory): KeyFactory =
        state.copy(estimate = maxOf(state.estimate, Estimator.estimate(state)))

    private inline fun KeyFactory.mapTrack(device: String, transform: (Track) -> Track) = when {
        tracks.any { it.key == device } -> tracks.map { if (it.key == device) transform(it) else it }
        else -> tracks + transform(Track(device, device, emptyList()))
    }

    private fun <T> List<T>.mapAt(index: Int, transform: (T) -> T) = mapIndexed { i, v -> if (i == index) transform(v) else v }

    // Drops the step from the path on this device, or else from the first path holding it
    private fun List<Path>.updateChain(label: String, device: String): List<Path> {
        // A path that lists this device is preferred. Otherwise the first path holding the label
        // is used.
        val index = indexOfFirst { it.containsStep(label) && device in it.labels }.takeIf { it >= 0 }
            ?: indexOfFirst { it.containsStep(label) }
        return if (index < 0) this else mapAt(index) { it.removeStep(label) }
    }

    private fun Path.containsStep(label: String) = steps.any { it.label == label }

    /**
     * Only the first step with the label is removed, so duplicates remain.
     */
    private fun Path.removeStep(label: String) = copy(steps = steps.filterIndexed { i, _ -> i != steps.indexOfFirst { it.label == label } })

    private inline fun Track.upsertTrackStep(
        windowMs: Long,
        duration: Long?,
        inserted: () -> Unit,
        factory: StepFactory,
        label: String,
        kind: StepKind,
        startLabel: String?,
        endLabel: String?,
        retry: Int,
    ): Track {
        // START and END markers never match, even when they share the label.
        val index = steps.indexOfFirst { it.label == label && it.kind != StepKind.START && it.kind != StepKind.END }
        // Example: windowMs 5000 and duration 1200 give 3800. A null duration gives 5000.
        val resolved = windowMs - (duration ?: 0L)
        return if (index >= 0) {
            copy(steps = steps.mapAt(index) { it.updateStepFields(kind, resolved, windowMs, startLabel, endLabel, retry) })
        } else {
            inserted()
            val timed = factory.createStep(label, kind, resolved).copy(windowMs = windowMs, startLabel = startLabel, endLabel = endLabel, retry = retry)
            copy(steps = steps + timed)
        }
    }

    private fun Track.ensureTrackStep(path: String, defaultMs: Long, factory: StepFactory, inserted: () -> Unit): Track {
        // Only a PLAIN step is converted. Any other kind with this label leads to a new TIMED step
        // being appended.
        val index = steps.indexOfFirst { it.label == path && it.kind == StepKind.PLAIN }
        return if (index >= 0) {
            copy(steps = steps.mapAt(index) { it.withDuration(defaultMs) })
        } else {
            inserted()
            copy(steps = steps + factory.createStep(path, StepKind.TIMED, defaultMs))
        }
    }

    private fun Step.withDuration(ms: Long) = copy(kind = StepKind.TIMED, duration = ms)

    /**
     * The duration is filled only when it was null. The other fields are overwritten, including
     * labels set to null.
     */
    private fun Step.updateStepFields(kind: StepKind, duration: Long, windowMs: Long, startLabel: String?, endLabel: String?, retry: Int) =
        copy(kind = kind, duration = this.duration ?: duration, windowMs = windowMs, startLabel = startLabel, endLabel = endLabel, retry = retry)
}
