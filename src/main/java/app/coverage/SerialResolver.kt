package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * Asks the device host which app to launch on a device when the flow names none. The host installs
 * [query]; while there is none, no device has a known app.
 */
object SerialResolver {
    /**
     * Volatile so a query installed on one thread is seen by resolve on every other thread.
     */
    @Volatile
    var query: ((serial: String, platform: DevicePlatform) -> String?)? = null

    /** The app id to launch on device [serial]; null for no device or when the host doesn't know. */
    fun resolve(serial: String?, platform: DevicePlatform): String? =
        serial?.let { query?.invoke(it, platform) }
}
