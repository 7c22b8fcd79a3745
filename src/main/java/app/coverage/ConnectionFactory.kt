package app.coverage

import ge.devtool.app.model.DevicePlatform

/** Builds the profile of one run from the base profile. */
object ConnectionFactory {
    /** [base] bound to the device and app of the run; null without a base profile. */
    fun create(
        base: DeviceConnection?,
        serial: String?,
        platform: DevicePlatform,
        appId: String?,
        connectionKey: String
    ): DeviceConnection? = base?.copy(serial = serial, platform = platform, appId = appId, key = connectionKey)
}

/** The stable key of a connection. */
object ConnectionKeyFactory {
    /** `<PLATFORM>:<serial>:<appId>`, an empty part for a null value. */
    fun create(serial: String?, platform: DevicePlatform, appId: String?): String =
        "${platform.name}:${serial.orEmpty()}:${appId.orEmpty()}"
}
