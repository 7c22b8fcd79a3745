package app.coverage

import ge.devtool.app.model.ConnectedDevice

/** Names devices for the suite schedule. */
internal object DeviceNames {
    /** The device's display name, or its serial when that is blank. */
    fun displayName(device: ConnectedDevice): String = device.displayName.ifBlank { device.serial }
}
