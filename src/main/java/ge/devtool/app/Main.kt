package ge.devtool.app

import ge.devtool.app.a11y.scan.AccessibilityScanner
import ge.devtool.app.host.StandInDeviceManager
import ge.devtool.app.host.StandInDevices
import ge.devtool.app.host.StandInDriver
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/** The app over the device and runner stand-ins of this build, with the devices file `devices.json` of the data folder. */
fun createApp(
    scope: CoroutineScope,
    clock: () -> Long = System::currentTimeMillis,
    captureEnabled: () -> Boolean = { App.isCaptureSetting() },
): App {
    val devices = StandInDevices(File(AppPaths.dataDir, "devices.json"))
    AccessibilityScanner.capture = devices
    return App(scope, StandInDriver(devices), StandInDeviceManager(devices), captureEnabled, clock = clock)
}

/** Runs one command, or the scheduler when there is none. */
fun main(args: Array<String>) {
    // SupervisorJob keeps one failing child job from cancelling the app's other work.
    val app = createApp(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    val code = runBlocking { Commands(app, ::println).run(args.toList()) }
    // exitProcess ends the JVM even while jobs in the app scope are still active.
    exitProcess(code)
}
