package app.coverage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Thread-safe holder of run state: the per-key step map, the current run and the current chain,
 * each exposed as a [StateFlow] and mutated atomically via [MutableStateFlow.update]. Stored
 * steps and runs have their secrets masked.
 */
class RunStateStore {
    private val mutableRuns = MutableStateFlow<Map<String, EntryState>>(emptyMap())
    val runs: StateFlow<Map<String, EntryState>> = mutableRuns.asStateFlow()

    private val mutableRun = MutableStateFlow<DeviceSnapshot?>(null)
    val run: StateFlow<DeviceSnapshot?> = mutableRun.asStateFlow()

    private val mutableChain = MutableStateFlow<ChainState?>(null)
    val chain: StateFlow<ChainState?> = mutableChain.asStateFlow()

    /** Finished runs and chains, recorded as each one is replaced or finished. */
    val chainIndex = SnapshotStore()
    /** Recent runs by run key, recorded as each run snapshot is replaced or finished. */
    private val runIndex = SnapshotStore()
    val runIndexFlow: StateFlow<Map<String, DeviceSnapshot>> = runIndex.snapshots

    /** Drops [runKey] from the run index. */
    fun forgetRun(runKey: String) {
        runIndex.removeSnapshot(runKey)
    }

    /** Records [snap] in both indexes. */
    private fun recordRun(snap: DeviceSnapshot?) {
        // The same snapshot goes to both stores, so the chain index also holds runs.
        chainIndex.putSnapshot(snap)
        runIndex.putSnapshot(snap)
    }

    /** Reads a step's live state — one lock-free volatile read. */
    fun findStep(key: String): EntryState? = mutableRuns.value[key]

    /** Replaces a step's state, secrets masked. */
    fun putStep(key: String, state: EntryState) {
        // update may rerun the lambda under contention, so redaction can run more than once per
        // call.
        mutableRuns.update { it + (key to SecretRedactor.redactStep(state)) }
    }

    /** Updates one step's entry in place iff its key exists, values masked. No-op for unknown keys. */
    fun updateStep(key: String, transform: (EntryState) -> EntryState) {
        mutableRuns.update { map ->
            val current = map[key] ?: return@update map
            map + (key to SecretRedactor.redactStep(transform(current)))
        }
    }

    /** Drops a step. No-op when absent. */
    fun removeStep(key: String) {
        mutableRuns.update { it - key }
    }

    /** Records the current run in both indexes, then clears the live slot. */
    fun finishRun() {
        // getAndUpdate reads and clears the slot atomically, so concurrent finishes cannot both
        // record the same run.
        recordRun(mutableRun.getAndUpdate { null })
    }

    /** Records the current chain in the chain index, then clears the live slot. */
    fun finishChain() {
        chainIndex.putStatus(mutableChain.getAndUpdate { null })
    }

    /** Updates the current run via [transform], or no-op when no run is active. Secrets masked. */
    fun updateRun(transform: (DeviceSnapshot) -> DeviceSnapshot) = mutableRun.update { snap ->
        snap?.let(transform)?.let(SecretRedactor::redactRun)
    }

    /** Inserts/replaces step [key] on the current run. No-op when no run is active. */
    fun addStep(key: String, state: EntryState) = updateRun { it.copy(entries = it.entries + (key to state)) }

    /**
     * Records the previous run, sets a fresh RUNNING [run] with a pending entry for each of [steps],
     * and marks the first step RUNNING.
     */
    fun startRun(device: String, steps: List<StepSpec>) {
        val seeded = steps.mapIndexed { i, spec ->
            StepKeyFactory.stepKey(i, spec.id) to EntryState(stepId = spec.id, outcome = RunOutcome.PENDING)
        }.toMap()
        // The previous run is recorded before being overwritten. Otherwise it would be lost from
        // both indexes.
        recordRun(mutableRun.value)
        // The run starts at position 0 with every step pending.
        mutableRun.value = DeviceSnapshot(device, RunOutcome.RUNNING, 0, seeded, System.currentTimeMillis())
        // The key matches the seeded entry for position 0, so this replaces that pending entry.
        // Going through addStep also redacts it.
        steps.firstOrNull()?.let { addStep(StepKeyFactory.stepKey(0, it.id), EntryState(it.id, RunOutcome.RUNNING, startedAtMs = System.currentTimeMillis())) }
    }

    /** Records the previous chain and starts a fresh chain snapshot with every entry pending. */
    fun startChain(chainKey: String, chainName: String, entries: List<String>) {
        // The outgoing chain is recorded before the live slot is replaced.
        chainIndex.putStatus(mutableChain.value)
        val seeded = entries.mapIndexed { i, subName -> StepKeyFactory.stepKey(i, subName) to RunOutcome.PENDING }.toMap()
        mutableChain.value = ChainState(chainKey, chainName, entries, 0, seeded, chainStartedAt = System.currentTimeMillis())
    }

    /** Applies [transform] to the current chain snapshot, no-op when no chain is active. */
    fun updateChain(transform: (ChainState) -> ChainState) = mutableChain.update { chain -> chain?.let(transform) }
}
