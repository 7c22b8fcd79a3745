/*
 * Stand-in for the devices and for device discovery (adb, simctl), which this build can't reach.
 * The devices are read from a JSON file (devices.json in the data folder), each with its current screen.
 */
package ge.devtool.app.host

import app.coverage.UiHierarchy
import ge.devtool.app.a11y.scan.AccessibilityScanner
import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** One device of the devices file, with the elements of the screen it shows. */
@Serializable
data class StandInDevice(
    val serial: String,
    val name: String = serial,
    val platform: DevicePlatform = DevicePlatform.ANDROID,
    val online: Boolean = true,
    val physicalIos: Boolean = false,
    /** The name of the current screen, recorded with a run's coverage. */
    val screenName: String = "screen",
    val screen: List<UiHierarchy.Element> = emptyList(),
) {
    fun toConnected() = ConnectedDevice(serial, name, platform, online, physicalIos)
}

/** The devices file, read anew on each call, and the screen capture of its devices. */
class StandInDevices(val file: File) : AccessibilityScanner.Capture {

    /** The devices of the file; empty, with a warning, when there is no file. */
    fun read(): List<StandInDevice> {
        if (!file.isFile) {
            AppLogger.w(TAG, "no devices file at ${file.path}")
            return emptyList()
        }
        return json.decodeFromString(ListSerializer(StandInDevice.serializer()), file.readText())
    }

    /** The online device with [serial]; null when the file has none. */
    fun online(serial: String?): StandInDevice? = serial?.let { s -> read().firstOrNull { it.serial == s && it.online } }

    override suspend fun captureAndroid(serial: String, onLog: (String) -> Unit): UiHierarchy? = capture(serial, onLog)

    override suspend fun captureIos(serial: String, onLog: (String) -> Unit): UiHierarchy? = capture(serial, onLog)

    private fun capture(serial: String, onLog: (String) -> Unit): UiHierarchy? {
        val device = online(serial) ?: return null
        onLog("Captured ${device.screen.size} elements of ${device.screenName} on ${device.name}")
        return UiHierarchy(device.screen)
    }

    private companion object {
        const val TAG = "StandInDevices"
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** Device discovery over the devices file. */
class StandInDeviceManager(private val devices: StandInDevices) : DeviceManager() {
    override suspend fun discoverDevices(): List<ConnectedDevice> = devices.read().map { it.toConnected() }
}
