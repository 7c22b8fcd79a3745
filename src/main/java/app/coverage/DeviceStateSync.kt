package app.coverage

import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.ConnectedDevice

/** Fills run records with their profile and device names before handing them to the scheduler. */
internal class DeviceStateSync(
    private val deviceManager: DeviceManager,
    private val profiles: ProfileStore,
    private val sink: RunScheduler,
) {
    /** Enriches [record] with its profile/device names and emits it. */
    fun applyState(record: RunRecord) {
        // A record without a device name takes the currently selected device's.
        val device = deviceManager.selectedDevice().value
        // An unknown profile id gives null here, which overwrites any profile name the record
        // already carried.
        val profile = profiles.get(record.profileId)
        val deviceName = (record.deviceName ?: device?.displayName)
        sink.recordRun(
            record.copy(
                profileName = profile?.name,
                deviceName = deviceName,
            ),
        )
    }
}
