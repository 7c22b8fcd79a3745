package ge.devtool.app.device

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the list of known devices and the one selected in the UI. Finding the devices is
 * the host's job ([discoverDevices]); [refresh] pulls a fresh list from it.
 */
abstract class DeviceManager {
    private val lock = Any()
    private val knownDevices = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    private val selected = MutableStateFlow<ConnectedDevice?>(null)

    /** Host: every device the host knows right now, online or not. */
    protected abstract suspend fun discoverDevices(): List<ConnectedDevice>

    /** Every known device, online or not, as of the last [refresh]. */
    fun devices(): StateFlow<List<ConnectedDevice>> = knownDevices.asStateFlow()

    /** The device picked in the UI, or null when none is picked. */
    fun selectedDevice(): StateFlow<ConnectedDevice?> = selected.asStateFlow()

    /**
     * Asks the host for the current devices and publishes them. The selection follows its
     * device to the fresh entry, and is cleared when the host no longer knows that device.
     */
    suspend fun refresh(): List<ConnectedDevice> {
        // Discovery suspends, so it runs before the lock is taken; a suspending call can't sit
        // inside synchronized.
        val found = discoverDevices()
        // The list and the selection change together under the lock that select() also holds, so a
        // select between them can't pick from a list about to be replaced.
        synchronized(lock) {
            knownDevices.value = found
            selected.value = selected.value?.let { current -> found.firstOrNull { it.serial == current.serial } }
        }
        return found
    }

    /**
     * Selects the known device with [serial], or clears the selection when [serial] is null.
     * Returns false, leaving the selection as it was, when no known device has that serial.
     */
    fun select(serial: String?): Boolean = synchronized(lock) {
        if (serial == null) {
            selected.value = null
            return true
        }
        // The stored instance comes from the known list, so it always carries that list's current
        // fields.
        val device = knownDevices.value.firstOrNull { it.serial == serial } ?: return false
        selected.value = device
        true
    }
}
