/*
 * Stand-in for the coverage recording of the end-to-end test runner, which this build can't reach.
 * A recorded flow run keeps, under its recording name, the screen it ran on and the elements of that
 * screen its commands touched, as the coverage file that the storage of the ExecutionDriver reads.
 */
package ge.devtool.app.host

import app.coverage.CheckItem
import app.coverage.CoverageFile
import app.coverage.ExecutionDriver
import app.coverage.IssueCounts
import app.coverage.PlatformPart
import app.coverage.UiHierarchy
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Writes `<root>/<name>/coverage.json`: one root item, the screen of [device] as recorded by flow [flowId],
 * observing one path `<screen>/<id or text>` per element in [touched].
 */
internal fun ExecutionDriver.recordCoverage(name: String, flowId: String, device: StandInDevice, touched: List<UiHierarchy.Element>) {
    val platform = device.platform.name
    val screen = CheckItem(
        name = device.screenName,
        key = PlatformPart(platform, listOf(device.name), platform.lowercase()),
        counts = IssueCounts(0, 0, 0, 0, 0),
        screenId = flowId,
        body = CheckItem.CoverageBody(
            touched.map { "${device.screenName}/${it.resourceId ?: it.text}" }.distinct().map { CheckItem.CoverageObservation(it) }
        ),
    )
    File(runFile(name), "coverage.json").apply { parentFile.mkdirs() }.writeText(Json.encodeToString(CoverageFile(listOf(screen))))
}
