package ge.devtool.app

import java.io.File
import ge.devtool.app.storage.AppPaths
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The app as the start wires it, over a temporary data folder holding [workspace] and [devices] (JSON texts). */
class TestApp(
    workspace: String,
    devices: String,
    capture: Boolean = false,
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    /** The time of the schedules, e.g. a TestScope's virtual time. */
    clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    /**
     * Each instance gets its own temporary data folder.
     */
    val dir: File = Files.createTempDirectory("app-coverage").toFile()

    init {
        // Property initializers and init run in order, so the data folder and both files are set
        // before app is created below.
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, dir.path)
        File(dir, "workspace.json").writeText(workspace)
        File(dir, "devices.json").writeText(devices)
    }

    val app = createApp(scope, clock) { capture }
    val lines = mutableListOf<String>()

    /** Runs a command as the start does; its printed lines are added to [lines]. */
    suspend fun run(vararg args: String): Int =
        Commands(app) { line -> synchronized(lines) { lines += line } }.run(args.toList())

    fun output(): String = synchronized(lines) { lines.joinToString("\n") }

    override fun close() {
        // The scope is cancelled first so background work stops before its folder is deleted.
        scope.cancel()
        dir.deleteRecursively()
    }
}
