package app.coverage

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

/**
 * The boundary to the external test runner and the devices, and the store of the artifacts the runs leave.
 * The runner members are abstract: the host implements them. The storage members read the artifacts kept
 * under [root], one directory per run name (an absolute name is taken as it is).
 */
abstract class ExecutionDriver(val root: File = File(AppPaths.dataDir, "runs")) {

    /** Live output lines of every run, keyed by run key (a [startRun] unit id, a [runSuite] child key, a [runStep] step id). */
    abstract fun outputFlow(): Flow<ItemUpdate>

    /** The runner's structured per-item events. */
    abstract val events: Flow<RegressionEvents>

    /** One event per ended [startRun] process. */
    abstract fun runExits(): Flow<ProcessExitEvent>

    /**
     * Starts one flow run of [unit] on device [serial] under the key `unit.id`. Its output goes to [outputFlow],
     * its end to [runExits]. A non-null [recordingName] records the screen under that name.
     */
    abstract suspend fun startRun(
        unit: StepSpec,
        serial: String?,
        platform: DevicePlatform,
        appId: String?,
        isPhysicalIos: Boolean,
        recordingName: String? = null
    )

    /** Ends the run started under [key]; does nothing when there is none. */
    abstract fun cancel(key: String)

    /**
     * Runs one regression lane on [deviceSerials], sharded and retried as asked, emitting output and events
     * under [childRunKey]. Returns the exit code; a negative one means the build failed.
     */
    abstract suspend fun runSuite(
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
    ): Int

    /** Attaches to the device's current runner/app session before a scenario step. */
    abstract suspend fun attach(): StepHandle?

    /** Goes back to the session held by [handle] before a retry. */
    abstract suspend fun reattach(handle: StepHandle?)

    /**
     * Runs one scenario step (the flow text `step.path`, output keyed by `step.id`) and returns its exit code.
     * The log goes to [logPath], the capture log to [captureLogPath].
     */
    abstract suspend fun runStep(
        step: StepSpec,
        deviceSerial: String?,
        platform: DevicePlatform,
        appId: String,
        physicalIos: Boolean,
        logPath: String?,
        stepKey: String,
        captureLogPath: String?,
        captureConfig: ScanConfig?
    ): Int

    /** Deploys and runs one mutation leg, forwarding its progress to [emit]. Throws on failure. */
    abstract suspend fun execute(task: DeployTask, emit: (Event) -> Unit)

    /** Runs [block] in a runner session named [name], closing the session however the block ends. */
    abstract suspend fun <T> execute(name: String, block: suspend () -> T): T

    /** The step's log: [path] when given, else `<root>/<name>/run.log`. Null when that file doesn't exist. */
    fun logFile(name: String, path: String?): File? =
        (path?.let(::File) ?: File(runFile(name), "run.log")).takeIf { it.isFile }

    /** The check report stored as `<root>/<key>/report.json`. Null when it is gone or can't be read. */
    fun readReport(key: String): ReportFile? =
        File(runFile(key), "report.json").takeIf { it.isFile }
            ?.let { file -> runCatching { json.decodeFromString<ReportFile>(file.readText()) }.getOrNull() }

    /** The file the storage keeps for [name]: `<root>/<name>`. It may not exist yet. */
    fun runFile(name: String): File = File(name).takeIf { it.isAbsolute } ?: File(root, name)

    /** The source directory named in `<root>/<name>/source-root.txt`. Null when unknown. */
    fun sourceRoot(name: String): File? =
        File(runFile(name), "source-root.txt").takeIf { it.isFile }
            ?.readText()?.trim()?.ifEmpty { null }?.let(::File)

    /**
     * The coverage stored as `<root>/<name>/coverage.json`, or the file `<root>/<name>` itself when it is one
     * (a replay path). Null when absent; throws when the file can't be parsed.
     */
    fun loadSingle(name: String): CoverageFile? {
        // An absolute name is used as it is; otherwise the path is resolved under root.
        val entry = runFile(name)
        // A replay path points straight at a file; otherwise coverage.json inside the run
        // directory is read.
        val file = if (entry.isFile) entry else File(entry, "coverage.json")
        // Decode errors propagate here, unlike readReport, which turns them into null.
        return file.takeIf { it.isFile }?.let { json.decodeFromString<CoverageFile>(it.readText()) }
    }

    /**
     * The coverage of a compound check: the part or platform files `<root>/<name>/coverage*.json`
     * (e.g. `coverage.json`, `coverage-android.json`), merged in file-name order into one. Null when there is
     * none; throws when a file can't be parsed.
     */
    fun loadCompound(name: String): CoverageFile? {
        // listFiles returns null when the run directory is missing or is not a directory, and
        // orEmpty then leads to a null result. Sorting by name fixes the merge order:
        // `coverage-android.json` comes before `coverage.json`, since '-' sorts before '.'.
        val parts = runFile(name)
            .listFiles { file -> file.isFile && file.name.startsWith("coverage") && file.name.endsWith(".json") }
            ?.sortedBy { it.name }
            ?.map { json.decodeFromString<CoverageFile>(it.readText()) }
            .orEmpty()
        // A directory with no matching files gives null, not an empty coverage.
        if (parts.isEmpty()) return null
        // Items are concatenated in file order without removing duplicates; the other fields come
        // from the first file.
        return parts.first().copy(items = parts.flatMap { it.items })
    }

    private companion object {
        /**
         * Unknown keys are ignored so files with extra fields still decode, but a missing required
         * field still throws.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
