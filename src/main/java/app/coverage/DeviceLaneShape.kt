package app.coverage

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/**
 * The pure, Android-free part of a coverage device lane: the stable run key and the display
 * `tag` derived from a [ConnectedDevice].
 */
data class DeviceLaneShape(val childRunKey: String, val tag: String, val isPhysicalIos: Boolean) {
    companion object {
        /** Derives the lane shape for [device]: a `🤖`/`🍎` serial tag and the run key for its serial. */
        fun fromDevice(device: ConnectedDevice): DeviceLaneShape {
            // Every platform other than ANDROID gets the apple tag, not only IOS.
            val emoji = if (device.platform == DevicePlatform.ANDROID) "🤖" else "🍎"
            // isPhysicalIos is true only for an IOS device that reports itself physical; an
            // Android device's flag is ignored.
            return DeviceLaneShape(RunNames.devRunName(device.serial), "$emoji ${device.serial}", device.platform == DevicePlatform.IOS && device.isPhysicalIos)
        }
    }
}
