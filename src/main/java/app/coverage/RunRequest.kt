package app.coverage

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File

/**
 * One scenario run for [ScenarioRunner.run].
 *
 * @property steps the steps to run, in order; their ids key the run entries.
 * @property rawSteps the step texts before they are built for the run, index for index with [steps].
 * @property appIds the step texts searched (backwards from the current step) for the app id.
 * @property fallbackId the app id used when no step names one.
 * @property scanConfig the scan this run belongs to; null runs no log collector.
 */
data class RunRequest(
    val scenario: Pipeline,
    val steps: List<StepSpec>,
    val platform: DevicePlatform,
    val rawSteps: List<StepSpec> = steps,
    val device: ConnectedDevice? = null,
    val locale: String? = null,
    val logPaths: LogPaths = LogPaths(),
    val appIds: List<String> = rawSteps.map { it.path },
    val fallbackId: String = "",
    val scanConfig: ScanConfig? = null,
    val executionOptions: CommandHandler.Options? = null,
) {
    /** Where step logs go: one file per step key under [dir]; no [dir] writes no step logs. */
    data class LogPaths(val dir: File? = null) {
        /**
         * Step logs are written only when a directory is set.
         */
        val enabled: Boolean get() = dir != null

        /**
         * Every character other than letters, digits, dot, underscore and hyphen becomes "_", so a
         * key can't reach another directory: "a/b c" becomes "a_b_c.log".
         */
        fun pathFor(stepKey: String): String? =
            dir?.let { File(it, stepKey.replace(unsafe, "_") + ".log").path }

        private companion object {
            val unsafe = Regex("[^A-Za-z0-9._-]")
        }
    }
}
