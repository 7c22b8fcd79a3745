package app.coverage

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/** The group a device runs in: its [platform], with physical iOS devices kept apart. */
internal data class LaneKey(val platform: DevicePlatform, val isPhysicalIos: Boolean) {
    /**
     * Built only from the two key fields, so devices grouped into one lane share one child run
     * key.
     */
    val childRunKey: String
        get() = RunNames.parallelRunName(platform, isPhysicalIos)

    /** Lane label; null for an ordinary platform group, which is labelled by its platform. */
    val tag: String?
        get() = if (isPhysicalIos) "iOS (physical)" else null

    /**
     * The physical flag counts only on iOS, so a non-iOS device that reports it still joins its
     * platform's lane.
     */
    companion object {
        /** Groups [devices] by platform and physical iOS, keeping their order. */
        fun groupOf(devices: List<ConnectedDevice>): Map<LaneKey, List<ConnectedDevice>> =
            devices.groupBy { LaneKey(it.platform, it.platform == DevicePlatform.IOS && it.isPhysicalIos) }
    }
}
