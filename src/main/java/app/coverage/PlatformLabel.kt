package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * Human-readable platform label, used for per-run labels.
 */
internal fun platformLabel(platform: DevicePlatform): String =
    if (platform == DevicePlatform.ANDROID) "Android" else "iOS"
