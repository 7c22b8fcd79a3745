/*
 * Defines the capture, analysis and storage steps the run hook drives, so the hook can run against
 * another implementation. The default object picks the capture call by device platform and
 * forwards the rest unchanged.
 */
package app.coverage

import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.scan.AccessibilityReportStore
import ge.devtool.app.a11y.scan.AccessibilityScanner
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/** Seam between [AccessibilityRunHook]'s orchestration and the scanner/report store it drives. */
interface AccessibilityScanService {
    suspend fun scanDevice(device: ConnectedDevice, onLog: (String) -> Unit): UiHierarchy?

    suspend fun scanHierarchy(hierarchy: UiHierarchy, onLog: (String) -> Unit): AccessibilityScanResult

    /**
     * Not suspending. The hook calls it from a launched coroutine and logs any exception it
     * throws.
     */
    fun saveReport(runId: String, stepName: String, reportTitle: String, result: AccessibilityScanResult)

    /**
     * Production [AccessibilityScanService], delegating to the `ge.devtool.app.a11y`
     * scanner and report store.
     */
    object DefaultScanService : AccessibilityScanService {
        // A when expression without else must cover every DevicePlatform, so adding a platform
        // stops this compiling until its capture call is chosen.
        override suspend fun scanDevice(device: ConnectedDevice, onLog: (String) -> Unit): UiHierarchy? = when (device.platform) {
            DevicePlatform.ANDROID -> AccessibilityScanner.captureAndroidHierarchy(device.serial, onLog)
            DevicePlatform.IOS -> AccessibilityScanner.captureIosHierarchy(device.serial, onLog)
        }
        override suspend fun scanHierarchy(hierarchy: UiHierarchy, onLog: (String) -> Unit): AccessibilityScanResult =
            AccessibilityScanner.analyze(hierarchy, onLog)
        override fun saveReport(runId: String, stepName: String, reportTitle: String, result: AccessibilityScanResult) =
            AccessibilityReportStore.save(runId, stepName, reportTitle, result)
    }
}
