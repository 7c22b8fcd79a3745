package app.coverage

import ge.devtool.app.model.ConnectedDevice

/**
 * Settings of one accessibility chain scan.
 *
 * @property settings the scan settings stored with the run record, if any.
 * @property activationId the schedule activation that started the scan, null for a manual scan.
 */
data class ScanConfig(
    val device: ConnectedDevice,
    val settings: String? = null,
    val trigger: Trigger = Trigger.MANUAL,
    val activationId: Long? = null,
) {
    /** What started the scan; [label] is stored as the run's trigger source. */
    enum class Trigger(val label: String) {
        /**
         * The label, not the constant name, is kept as the run's trigger source, so changing a
         * label changes the values stored from then on.
         */
        MANUAL("manual"),
        SCHEDULED("scheduled"),
    }
}
