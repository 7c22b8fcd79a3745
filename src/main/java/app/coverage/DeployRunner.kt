package app.coverage

import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope

/**
 * Runs a deploy: passes a single group straight to the inner [ExecutionDriver],
 * and runs several groups concurrently, one [DeployTask] per group. A failure in
 * one leg does not cancel its siblings; the collected failures are joined into
 * one thrown error after all legs have finished. Owns no mutable state beyond
 * the injected collaborators.
 *
 * @param installer the inner [ExecutionDriver] that runs each task.
 */
class DeployRunner(
    private val installer: ExecutionDriver,
) {
    /**
     * Deploys all [groups] for the session named [sessionName] under [fallback]
     * config, forwarding leg [events] to [emit] and reporting per-leg outcomes
     * via [onGroupFinished].
     */
    suspend fun deployAll(
        sessionName: String,
        groups: List<PreparedPart>,
        fallback: RunConfig,
        emit: (Event) -> Unit,
        onGroupFinished: (List<String>, Boolean) -> Unit,
    ) {
        // An empty list also yields null here and takes the concurrent branch, which then finishes
        // with no legs and no error.
        val group = groups.singleOrNull()
        if (group != null) {
            val task = createTask(sessionName, group, 1, fallback)
            // A single leg is not wrapped: its exception propagates as is, onGroupFinished is not
            // called and event serials are not filled in.
            installer.execute(task, emit)
        } else {
            val results = supervisorScope {
                groups.map { part ->
                    async {
                        val serials = part.group.devices.map { it.serial }
                        // Deliberately continue if one fails.
                        runCatching {
                            val task = createTask(sessionName, part, groups.size, fallback)
                            installer.execute(task) { event ->
                                forward(emit, serials, event)
                            }
                        }.also { result ->
                            onGroupFinished(serials, result.isSuccess)
                        }
                    }
                }.map { it.await() }
            }
            // runCatching also catches CancellationException, so a cancelled caller would
            // otherwise show up as leg failures; this rethrows the cancellation before any failure
            // is reported.
            currentCoroutineContext().ensureActive()
            // Awaiting in list order keeps results aligned with groups, so the index maps each
            // failure back to its platform.
            val failures = results.mapIndexedNotNull { index, result ->
                result.exceptionOrNull()?.let { ex -> groups[index].group.platform to ex }
            }
            // Throws IllegalStateException joining every failed leg, for example "<platform>:
            // <message>; <platform>: <message>".
            check(failures.isEmpty()) {
                failures.joinToString("; ") { (platform, ex) ->
                    "${platform.name.lowercase()}: ${ex.message}"
                }
            }
        }
    }

    private fun createTask(
        sessionName: String,
        part: PreparedPart,
        groupCount: Int,
        fallback: RunConfig,
    ): DeployTask {
        val group = part.group
        val resolvedName = resolveName(sessionName, part, groupCount)
        return DeployTask(
            name = resolvedName,
            flowText = part.unit.flow.path,
            devices = group.devices.map { it.serial },
            platform = group.platform,
            packageName = part.unit.fallbackAppId,
            hasIosPhysical = group.devices.any { it.isPhysicalIos },
            runConfig = fallback.copy(
                perPlatform = group.split,
                perPlatformPairedApp = groupCount > 1,
            ),
            artifact = part.unit.scenario,
        )
    }

    // Fills in the device serial when the event has none and the leg targets exactly one device.
    private fun forward(emit: (Event) -> Unit, serials: List<String>, event: Event) {
        // When a leg has several devices, no serial can be chosen, so the event passes through
        // unchanged.
        val withSerial = if (event.serial == null && serials.size == 1) {
            event.copyWithSerial(serials.single())
        } else {
            event
        }

        emit(withSerial)
    }

    companion object {
        /** Bare [sessionName] for a single leg, `<name>-<platform>` for each of several. */
        fun resolveName(sessionName: String, part: PreparedPart, groupCount: Int): String =
            if (groupCount == 1) sessionName else joinName(sessionName, part.group.platform.name.lowercase())

        /** `<name>-<label>`. */
        fun joinName(sessionName: String, label: String): String = "$sessionName-$label"

        /** The resolved app name for each leg: the bare [sessionName] for one, `<sessionName>-<platform>` for each of several. */
        fun resolveNames(sessionName: String, groups: List<PreparedPart>): List<String> =
            groups.map { resolveName(sessionName, it, groups.size) }
    }
}
