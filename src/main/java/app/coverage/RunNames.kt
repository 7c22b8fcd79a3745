/*
 * Builds run names; parallel and dev names share one prefix.
 */
package app.coverage

import ge.devtool.app.model.DevicePlatform

/**
 * Naming rules for parallel runs.
 */
internal object RunNames {
    private const val RUN_NAME_PREFIX = "__parallel_run___"

    fun parallelRunName(platform: DevicePlatform, physical: Boolean): String {
        val phys = if (physical) "_physical" else ""
        // For ANDROID and not physical, this yields the prefix followed by android.
        return "$RUN_NAME_PREFIX${platform.name.lowercase()}$phys"
    }

    fun regressionName(name: String): String =
        "${name}_regression"

    /**
     * Colons and hyphens become underscores, so a:b-c yields the prefix plus dev_a_b_c.
     */
    fun devRunName(name: String): String =
        "$RUN_NAME_PREFIX" +
        "dev_${name.replace(":", "_").replace("-", "_")}"
}
