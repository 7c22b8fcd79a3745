package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * The profile a run uses: its [name], the device [serial] and [platform], the [appId] it launches, the
 * connection [key], and the variables ([values], e.g. credentials) that flows refer to as `${NAME}`.
 */
data class DeviceConnection(
    val name: String = "",
    val serial: String? = null,
    val platform: DevicePlatform? = null,
    val appId: String? = null,
    val key: String? = null,
    val values: Map<String, String> = emptyMap(),
)
