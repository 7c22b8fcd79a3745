package ge.devtool.app.a11y.scan

import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Keeps accessibility reports as JSON files under the data folder:
 * `accessibility/<runId>/<stepName>.json`, one per scanned step of a run.
 */
object AccessibilityReportStore {
    const val DIR_NAME = "accessibility"

    /** A saved report: the scan [result] of step [stepName] in run [runId]. */
    @Serializable
    data class Report(
        val runId: String,
        val stepName: String,
        val reportTitle: String,
        val savedAtMs: Long,
        val result: AccessibilityScanResult,
    )

    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        /**
         * Unknown keys are skipped on read, so reports with extra fields still load.
         */
        ignoreUnknownKeys = true
    }

    /** Writes the report of step [stepName] in run [runId] to [reportFile], replacing an earlier one. */
    fun save(runId: String, stepName: String, reportTitle: String, result: AccessibilityScanResult) {
        // Stamped with the current time on each save.
        val file = reportFile(runId, stepName)
        // Creates accessibility/<runId>/ on the first save of a run.
        file.parentFile.mkdirs()
        val report = Report(runId, stepName, reportTitle, System.currentTimeMillis(), result)
        file.writeText(json.encodeToString(Report.serializer(), report))
    }

    /** The file that holds (or will hold) the report of step [stepName] in run [runId]. */
    fun reportFile(runId: String, stepName: String): File =
        File(File(File(AppPaths.dataDir, DIR_NAME), AppPaths.safeFileName(runId)), AppPaths.safeFileName(stepName) + ".json")
}
