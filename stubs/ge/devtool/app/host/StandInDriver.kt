/*
 * Stand-in for the end-to-end test runner that drives the devices, which this build can't reach.
 * It runs a flow's YAML text, parsed by the project's FlowCommandParser, against the screen of a device
 * from the devices file: `tapOn: X` and `assertVisible: X` pass when an element whose text or id is X is
 * on the screen, `assertNotVisible: X` passes when none is, and other commands pass. Each command prints
 * one ✅ or ❌ line; a failed command ends the flow with exit code 1.
 */
package ge.devtool.app.host

import app.coverage.ArtifactRef
import app.coverage.DeployTask
import app.coverage.Event
import app.coverage.ExecutionDriver
import app.coverage.ItemUpdate
import app.coverage.ProcessExitEvent
import app.coverage.RegressionEvents
import app.coverage.ScanConfig
import app.coverage.StepHandle
import app.coverage.StepSpec
import app.coverage.UiHierarchy
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.job

class StandInDriver(
    private val devices: StandInDevices,
    root: File = File(devices.file.parentFile, "runs"),
) : ExecutionDriver(root) {
    private val output = MutableSharedFlow<ItemUpdate>(extraBufferCapacity = 4096)
    private val exits = MutableSharedFlow<ProcessExitEvent>(extraBufferCapacity = 256)
    private val regression = MutableSharedFlow<RegressionEvents>(extraBufferCapacity = 4096)
    private val running = ConcurrentHashMap<String, Job>()
    private val sessions = AtomicLong()

    /** The session the last scenario step attached to. */
    @Volatile
    var currentSession: StepHandle? = null
        private set

    override fun outputFlow(): Flow<ItemUpdate> = output

    override val events: Flow<RegressionEvents> = regression

    override fun runExits(): Flow<ProcessExitEvent> = exits

    override suspend fun startRun(
        unit: StepSpec,
        serial: String?,
        platform: DevicePlatform,
        appId: String?,
        isPhysicalIos: Boolean,
        recordingName: String?
    ) {
        val result = runTracked(unit.id) {
            val lines = mutableListOf<String>()
            val result = runOn(serial, unit) { line ->
                lines += line
                output.emit(ItemUpdate(unit.id, line))
            }
            recordingName?.let { name -> devices.online(serial)?.let { recordCoverage(name, unit.id, it, result.touched) } }
            if (result.exitCode != 0) {
                val log = File(runFile(unit.id), "run.log")
                log.parentFile.mkdirs()
                log.writeText(lines.joinToString("\n"))
                output.emit(ItemUpdate(unit.id, "Debug output: ${log.absolutePath}"))
            }
            result
        }
        exits.emit(ProcessExitEvent(unit.id, result.exitCode))
    }

    override fun cancel(key: String) {
        running.remove(key)?.cancel()
    }

    override suspend fun runSuite(
        childRunKey: String,
        runs: List<ArtifactRef>,
        shardCount: Int,
        useShardAll: Boolean,
        platform: DevicePlatform,
        deviceSerials: List<String>,
        isPhysicalIos: Boolean,
        retries: Int,
        failFast: Boolean,
        appId: String?
    ): Int = runTracked(childRunKey) { FlowResult(StandInSuite(this, output, regression).run(childRunKey, runs, shardCount, useShardAll, deviceSerials, retries, failFast), emptyList()) }.exitCode

    override suspend fun attach(): StepHandle = StepHandle("session-${sessions.incrementAndGet()}").also { currentSession = it }

    override suspend fun reattach(handle: StepHandle?) {
        currentSession = handle
    }

    override suspend fun runStep(
        step: StepSpec,
        deviceSerial: String?,
        platform: DevicePlatform,
        appId: String,
        physicalIos: Boolean,
        logPath: String?,
        stepKey: String,
        captureLogPath: String?,
        captureConfig: ScanConfig?
    ): Int {
        val lines = mutableListOf<String>()
        val result = runTracked(step.id) {
            runOn(deviceSerial, step) { line ->
                lines += line
                output.emit(ItemUpdate(step.id, line))
            }
        }
        logPath?.let { File(it).apply { parentFile?.mkdirs() }.writeText(lines.joinToString("\n")) }
        // The runner process takes a moment to exit; the collectors have read its output by then.
        delay(START_DELAY_MS)
        return result.exitCode
    }

    override suspend fun execute(task: DeployTask, emit: (Event) -> Unit): Unit = StandInDeploy(devices, this).execute(task, emit)

    override suspend fun <T> execute(name: String, block: suspend () -> T): T = block()

    /** The outcome of one flow run: its exit code and the screen elements its commands touched. */
    class FlowResult(val exitCode: Int, val touched: List<UiHierarchy.Element>)

    private suspend fun runTracked(key: String, block: suspend () -> FlowResult): FlowResult {
        val job = currentCoroutineContext().job
        running[key] = job
        try {
            // The runner process takes a moment to start; the collectors of its output are listening by then.
            delay(START_DELAY_MS)
            return block()
        } finally {
            running.remove(key, job)
        }
    }

    /** Runs [flow] on the online device [serial]; a ❌ line and exit code 1 when there is none. */
    internal suspend fun runOn(serial: String?, flow: StepSpec, emit: suspend (String) -> Unit): FlowResult {
        val device = devices.online(serial)
        if (device == null) {
            emit("❌ No online device ${serial ?: ""}".trimEnd())
            return FlowResult(1, emptyList())
        }
        return runFlow(flow, device.screen, emit)
    }

    companion object {
        private const val START_DELAY_MS = 100L

        /** Runs [flow]'s commands against [screen], one ✅/❌ line each; stops at the first failure with exit code 1. */
        suspend fun runFlow(flow: StepSpec, screen: List<UiHierarchy.Element>, emit: suspend (String) -> Unit): FlowResult {
            val commands = try {
                FlowCommandParser().parse(E2eFlowInput(flow.title, flow.id, flow.path))
            } catch (e: IllegalArgumentException) {
                emit("❌ ${e.message}")
                return FlowResult(1, emptyList())
            }
            val touched = mutableListOf<UiHierarchy.Element>()
            for (command in commands) {
                val target = command.argument ?: command.params["text"] ?: command.params["id"]
                val found = target?.let { t -> screen.firstOrNull { it.text == t || it.resourceId == t } }
                val label = listOfNotNull(command.name, target).joinToString(": ")
                val failure = when (command.name) {
                    "tapOn", "assertVisible" -> if (found == null) "no element \"$target\" on the screen" else null
                    "assertNotVisible" -> if (found != null) "element \"$target\" is on the screen" else null
                    else -> null
                }
                if (failure != null) {
                    emit("❌ $label — $failure")
                    return FlowResult(1, touched)
                }
                found?.let { touched += it }
                emit("✅ $label")
            }
            return FlowResult(0, touched)
        }
    }
}
