package app.coverage

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/**
 * Connected target devices for a mutation run, grouped by platform, each
 * group carrying its own [DeviceSplit].
 */
data class MutationDevices(val groups: List<Group>) {
    data class Group(
        val platform: DevicePlatform,
        val devices: List<ConnectedDevice>,
        val split: DeviceSplit,
    )

    /** Every device across all groups, in group order. */
    val devices: List<ConnectedDevice>
        get() = groups.flatMap { it.devices }

    /**
     * Counts devices across all groups, so one device on each of two platforms already counts as
     * multiple.
     */
    val hasMultipleDevices: Boolean
        get() = devices.size > 1

    companion object {
        /**
         * Group [devices] by platform, attaching each platform's configured split
         * or [DeviceSplit.DEFAULT] when none is configured.
         */
        fun groupByPlatform(
            devices: List<ConnectedDevice>,
            splits: Map<DevicePlatform, DeviceSplit>,
        ): MutationDevices {
            // groupBy keeps platforms in order of first appearance and devices in input order, so
            // devices [A1, B1, A2] become groups A: [A1, A2] and B: [B1].
            val groups = devices.groupBy { it.platform }.map { (platform, platformDevices) ->
                Group(
                    platform = platform,
                    devices = platformDevices,
                    split = splits[platform] ?: DeviceSplit.DEFAULT,
                )
            }
            return MutationDevices(groups)
        }
    }
}
