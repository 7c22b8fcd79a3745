package ge.devtool.app

import kotlinx.coroutines.awaitCancellation

/** The commands of the start. Each prints what its job produced through [out] and returns the exit code. */
class Commands(val app: App, val out: (String) -> Unit) {

    suspend fun run(args: List<String>): Int {
        app.connectDevices()
        val rest = args.drop(1)
        return when (args.firstOrNull()) {
            null -> schedules()
            "devices" -> devices()
            else -> usage(args.first())
        }
    }

    /** Runs the scheduler until stopped, printing each run that it records. */
    private suspend fun schedules(): Int {
        app.runScheduler.start()
        out("Scheduler running; stop with Ctrl+C.")
        app.recorded.collect { out("Recorded ${it.kind} ${it.targetName}: ${it.outcome} (${it.durationMs} ms)") }
        awaitCancellation()
    }

    private fun devices(): Int {
        val devices = app.deviceManager.devices().value
        if (devices.isEmpty()) {
            out("No devices.")
            return 0
        }
        val selected = app.deviceManager.selectedDevice().value?.serial
        devices.forEach { device ->
            val mark = if (device.serial == selected) "*" else " "
            val state = if (device.isOnline) "online" else "offline"
            out("$mark ${device.serial}  ${device.displayName}  ${device.platform}  $state")
        }
        return 0
    }

    private fun usage(command: String): Int {
        out("Unknown command: $command")
        out("Commands:")
        USAGE.forEach { out("  $it") }
        return 2
    }

    companion object {
        val USAGE = mutableListOf(
            "(none)                      run the schedules until stopped",
            "devices                     list the devices; * marks the selected one",
        )
    }
}
