/*
 * Stand-in for the mutation deploy of the end-to-end test runner (ExecutionDriver.execute(task, emit)), which this
 * build can't reach. On the screen of the task's first device it runs the task's flow (a chain: each of its
 * scenarios, one part each, its flows in order): first the baseline, then once per broken copy of the screen. The
 * screen is broken one element (one that a flow can name by text or id, and that the task's ignore list doesn't
 * name) at a time with the operators that the mutation defaults enable (`elements`: remove the element; `texts`:
 * change its text), up to their maximum number of breaks. A break is caught when its run fails and survived when it
 * passes; a survived break suggests the assertion on its element. It emits the Events that MutationRunState folds
 * and writes the report `<root>/<task name>/report.json` that ExecutionDriver.readReport reads back.
 */
package ge.devtool.app.host

import app.coverage.CheckItem
import app.coverage.Config
import app.coverage.DeployTask
import app.coverage.Diagnostic
import app.coverage.Event
import app.coverage.ExecutionDriver
import app.coverage.FixStep
import app.coverage.FlowStepCounter
import app.coverage.IssueCounts
import app.coverage.MutationDefaults
import app.coverage.MutationDefaultsStore
import app.coverage.PlatformPart
import app.coverage.ReportFile
import app.coverage.StepSpec
import app.coverage.UiHierarchy
import app.coverage.platformLabel
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

internal class StandInDeploy(private val devices: StandInDevices, private val driver: ExecutionDriver) {

    /** One broken copy of the screen: [kind] broke the element named [target]. */
    private class Break(val kind: String, val target: String, val screen: List<UiHierarchy.Element>)

    suspend fun execute(task: DeployTask, emit: (Event) -> Unit) {
        val serial = task.devices.firstOrNull()
        val device = devices.online(serial) ?: error("No online device ${serial.orEmpty()}")
        val key = PlatformPart(platformLabel(task.platform), listOf(device.name), task.platform.name.lowercase())
        val parts = task.artifact?.units?.groupBy { it.label ?: it.name }
            ?.map { (name, units) -> name to units.map { StepSpec(it.key, null, it.name, it.flowText) } }
            ?: listOf(task.name to listOf(StepSpec(task.name, null, task.name, task.flowText)))
        val breaks = breaksOf(device.screen, task.runConfig.config, MutationDefaultsStore.load())
        val checks = parts.map { (name, flows) ->
            check(name, flows, device.screen, key, breaks) { emit(it.copyWithSerial(device.serial)) }
        }
        val file = File(driver.runFile(task.name), "report.json")
        file.parentFile.mkdirs()
        file.writeText(json.encodeToString(ReportFile.serializer(), ReportFile(checks)))
    }

    /** Checks one part: its baseline on [screen], then its run on each of [breaks]. */
    private suspend fun check(
        name: String,
        flows: List<StepSpec>,
        screen: List<UiHierarchy.Element>,
        key: PlatformPart,
        breaks: List<Break>,
        emit: (Event) -> Unit,
    ): CheckItem {
        emit(Event.Baseline())
        val total = flows.sumOf { FlowStepCounter.countSteps(it.path) }
        var passed = 0
        val failed = run(flows, screen) { line -> if (line.startsWith("✅ ")) emit(Event.Step(++passed, total, line.drop(2))) }
        val recording = CheckItem.Recording((1..passed).map { CheckItem.RecordedStep(it) })
        if (failed != null) {
            val error = "The baseline run failed at step ${failed.first}: ${failed.second}"
            return CheckItem(name, key, IssueCounts(0, 0, 0, 0, 0), error, recording = recording).also { emit(Event.Check(it)) }
        }
        emit(Event.Planned(breaks.size))
        val results = breaks.map { broken ->
            val operator = Event.Operator(broken.kind)
            emit(Event.Start(operator, broken.target))
            val caught = run(flows, broken.screen) { }
            val record = Event.BreakRecord(
                if (caught != null) Diagnostic.CAUGHT else Diagnostic.SURVIVED,
                Event.BreakInfo(caughtIn = caught?.second, step = caught?.first),
                Event.Mutation(operator),
            )
            emit(Event.Failure(record, broken.target))
            record to broken.target
        }
        val survived = results.filter { it.first.outcome == Diagnostic.SURVIVED }
        val fixSteps = survived.map { FixStep(passed, "- assertVisible: \"${it.second}\"") }.distinct().takeIf { passed > 0 }.orEmpty()
        val item = CheckItem(
            name, key, IssueCounts(results.size - survived.size, survived.size, 0, 0, 0),
            results = results.map { it.first }, recording = recording, fixSteps = fixSteps,
        )
        emit(Event.Check(item))
        return item
    }

    /** Runs [flows] in order on [screen]; null when all pass, else the failed step (counted across them) and its command. */
    private suspend fun run(flows: List<StepSpec>, screen: List<UiHierarchy.Element>, onLine: (String) -> Unit): Pair<Int, String>? {
        var steps = 0
        for (flow in flows) {
            // The runner takes a moment to start each flow.
            delay(RUN_DELAY_MS)
            var last = ""
            val result = StandInDriver.runFlow(flow, screen) { line -> steps++; last = line; onLine(line) }
            if (result.exitCode != 0) return steps to last.removePrefix("❌ ").substringBefore(" — ")
        }
        return null
    }

    /** The broken copies of [screen]: per nameable element that [ignored] leaves in, one per enabled operator. */
    private fun breaksOf(screen: List<UiHierarchy.Element>, ignored: Config, defaults: MutationDefaults): List<Break> =
        screen.withIndex().flatMap { (index, element) ->
            val target = (element.text ?: element.resourceId)?.takeUnless { ignored.ignores(it) } ?: return@flatMap emptyList()
            listOfNotNull(
                Break("Remove element", target, screen.filterIndexed { i, _ -> i != index }).takeIf { defaults.elements },
                element.text?.takeIf { defaults.texts }?.let { text ->
                    Break("Change text", target, screen.mapIndexed { i, e -> if (i == index) e.copy(text = "$text (changed)") else e })
                },
            )
        }.take(defaults.maxBreaks)

    private companion object {
        const val RUN_DELAY_MS = 100L
        val json = Json { encodeDefaults = true }
    }
}
