/*
 * Runs one accessibility check per run step and writes every outcome as text lines through
 * reporter to the caller's log target. Each call goes in order: the gate checks, a capture through
 * the scan service, a fingerprint comparison, the analysis, the summary, and then a report save
 * that is started but not awaited. The only shared state is lastScreenHash, which moves forward
 * only after an analysis succeeds.
 */
package app.coverage

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the accessibility audit as a step of an automated run: captures the device's screen,
 * scans it, writes a summary to the run log and saves the report in the background.
 *
 * Capture is gated on [isCaptureEnabled], and a screen identical to the previously scanned
 * one is skipped.
 */
class AccessibilityRunHook(
    private val scope: CoroutineScope,
    private val isCaptureEnabled: () -> Boolean,
    private val reporter: (target: String, line: String) -> Unit,
    private val scanService: AccessibilityScanService = AccessibilityScanService.DefaultScanService,
) {
    /**
     * Fingerprint of the last screen that was fully analyzed. It is null before the first success
     * and after resetLastScreen.
     */
    private var lastScreenHash: String? = null

    fun resetLastScreen() {
        lastScreenHash = null
    }

    /**
     * Captures and analyzes one step's screen state. Returns the scan result,
     * or null when capture is disabled, there is no device or UI hierarchy, the screen is
     * unchanged from the previous step, or the dump/analysis fails.
     */
    suspend fun runAccessibilityScan(
        stepName: String,
        reportTitle: String,
        logTarget: String,
        runId: String,
        device: ConnectedDevice?,
    ): AccessibilityScanResult? {
        if (!isCaptureEnabled()) {
            reporter(logTarget, "♿ Accessibility report skipped (accessibility plugin not enabled)")
            return null
        }
        if (device == null) {
            reporter(logTarget, "♿ Accessibility report skipped (run has no device)")
            return null
        }

        reporter(logTarget, "♿ Capturing screen state…")
        val hierarchy: UiHierarchy? = try {
            scanService.scanDevice(device) { reporter(logTarget, "   $it") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reporter(logTarget, "♿ Screen capture failed: ${e.message}")
            return null
        }
        if (hierarchy == null) {
            reporter(logTarget, "♿ No UI hierarchy available — skipping scan")
            return null
        }

        val hash = ScreenFingerprinter.fingerprint(hierarchy.source())
        // A duplicate is skipped before analysis and leaves lastScreenHash untouched, so a series
        // of identical screens keeps matching the same stored fingerprint.
        if (!ScreenFingerprinter.isChanged(lastScreenHash, hash)) {
            reporter(logTarget, "♿ Screen unchanged — skipping duplicate accessibility scan")
            return null
        }

        reporter(logTarget, "")
        reporter(logTarget, "── ♿ Accessibility Report: $reportTitle ──")
        val result: AccessibilityScanResult = try {
            scanService.scanHierarchy(hierarchy) { reporter(logTarget, "   $it") }
        } catch (e: Exception) {
            reporter(logTarget, "   ❌ Analysis error: ${e.message}")
            return null
        }
        logReport(logTarget, result)

        // The save runs on the hook's scope and is not awaited, so the result returns before the
        // report is written. A failed save reaches only the app log.
        scope.launch {
            try {
                scanService.saveReport(runId, stepName, reportTitle, result)
            } catch (e: Exception) {
                AppLogger.e("AccessibilityRunHook", "couldn't save accessibility report for step $stepName", e)
            }
        }

        // Set only on this success path. After a failed capture or analysis the old fingerprint
        // stays, so the same screen is tried again on the next step.
        lastScreenHash = hash
        return result
    }

    private fun logReport(target: String, result: AccessibilityScanResult) {
        reporter(target, "   Score: ${result.complianceScore}% | WCAG: ${result.wcagLevel.title} ${result.wcagLevel.version}")
        reporter(
            target,
            "   🔴 Critical: ${result.critical}  🟠 High: ${result.high}  🟡 Medium: ${result.medium}  🟢 Low: ${result.low}  " +
                "🎨 Contrast: ${result.findings.count { it.type == AccessibilityFinding.FindingType.LOW_CONTRAST }}",
        )

        // Takes at most five non-INFO findings, lowest severity ordinal first, and sortedBy keeps
        // the scanner's order for equal severities. For example, with seven HIGH and two CRITICAL
        // findings, and CRITICAL declared first, both CRITICAL then three HIGH are listed.
        val topIssues = result.findings
            .filter { it.severity != AccessibilityFinding.Severity.INFO }
            .sortedBy { it.severity.ordinal }
            .take(5)
        if (topIssues.isNotEmpty()) {
            reporter(target, "   Top issues:")
            topIssues.forEach { finding ->
                reporter(target, "     ${finding.severity.label()} [${finding.wcagCriteria}] ${finding.title}")
                // The element line appears only when the finding has element info with a non-blank
                // display label.
                finding.elementInfo?.displayLabel?.takeIf { it.isNotBlank() }?.let {
                    reporter(target, "       Element: $it")
                }
                reporter(target, "       → ${finding.recommendation}")
            }
        }
        reporter(target, "── ♿ End Accessibility Report ──")
        reporter(target, "")
    }
}
