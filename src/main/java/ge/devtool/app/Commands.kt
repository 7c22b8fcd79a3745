/*
 * Dispatches the first argument to a command function and passes the remaining arguments on. Every
 * command starts after connectDevices has refreshed the devices and picked an online one when none
 * was selected. The commands return 0 on success, 1 for a failed run or an unknown id or device,
 * and 2 for a usage error. Without arguments the process runs the scheduler loop.
 */
package ge.devtool.app

import kotlinx.coroutines.awaitCancellation

/** The commands of the start. Each prints what its job produced through [out] and returns the exit code. */
class Commands(val app: App, val out: (String) -> Unit) {

    /**
     * connectDevices runs before every command, including devices and an unknown command, so the
     * device list read later is the refreshed one.
     */
    suspend fun run(args: List<String>): Int {
        app.connectDevices()
        val rest = args.drop(1)
        return when (args.firstOrNull()) {
            // With no argument at all the scheduler starts; an unknown first argument prints the
            // usage and returns 2.
            null -> schedules()
            "devices" -> devices()
            "scenario" -> scenario(rest)
            "chain" -> chain(rest)
            "mutate" -> mutate(rest)
            "checks" -> checks(rest)
            "ignore" -> ignore(rest)
            "fix" -> fix(rest)
            "flow" -> flow(rest)
            "coverage" -> coverage(rest)
            "history" -> history(rest)
            "a11y" -> a11y()
            "cases" -> cases(rest)
            "regression" -> regression(rest)
            else -> usage(args.first())
        }
    }

    /** Runs the scheduler until stopped, printing each run that it records. */
    private suspend fun schedules(): Int {
        // The scheduler starts before collect subscribes, and recorded has no replay, so a run
        // recorded in between is not printed.
        app.runScheduler.start()
        out("Scheduler running; stop with Ctrl+C.")
        // Collecting a shared flow does not return, so this call lasts until the coroutine is
        // cancelled.
        app.recorded.collect { out("Recorded ${it.kind} ${it.targetName}: ${it.outcome} (${it.durationMs} ms)") }
        awaitCancellation()
    }

    private fun devices(): Int {
        // Reads the list that run already refreshed, without asking the host again.
        val devices = app.deviceManager.devices().value
        if (devices.isEmpty()) {
            out("No devices.")
            return 0
        }
        // Null when nothing is selected, so then no row gets the * mark.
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
        // 2 is the same code the commands return when a required argument is missing.
        return 2
    }

    companion object {
        /**
         * One line per command, printed indented by usage; it needs to match the branches of run.
         */
        val USAGE = listOf(
            "(none)                      run the schedules until stopped",
            "devices                     list the devices; * marks the selected one",
            "flow <id> | --draft <file>  run a flow, or a flow text file, on the selected device",
            "scenario <pipeline id>      run a scenario step by step on the selected device",
            "chain <chain id>            run a chain of scenarios and nested chains on the selected device",
            "a11y                        audit the selected device's screen for accessibility",
            "regression [--devices S1,S2] [--retries N] [--fail-fast] <pipeline:ID | chain:ID>...  run them as a suite on the online devices",
            "mutate <flowId | chain:ID> [--devices S1,S2]  mutation check on the devices (default: the selected one)",
            "checks <targetId>           the saved mutation checks of a flow or chain, and the latest in full",
            "ignore [<id> <value>]       the ignore list, or add <value> to it under <id>",
            "fix <targetId> <item> <step>  put the latest check's suggested steps of <item> into its flow after step <step>",
            "coverage [--run]            covered screens and missing flows; --run records each flow first",
            "history [target] [--clear]  run statistics, or a target's runs and verdict; --clear removes them",
            "cases <chain id>            the cases of a chain in run order, with their external keys",
        )
    }
}
