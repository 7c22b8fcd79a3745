package ge.devtool.app.a11y.model

import kotlinx.serialization.Serializable

/**
 * One accessibility problem found on a screen.
 *
 * @property wcagCriteria the WCAG success criterion it fails, e.g. "1.4.3".
 * @property description what was measured, e.g. the contrast ratio.
 * @property elementInfo the element concerned, or null for a screen-wide finding.
 */
@Serializable
data class AccessibilityFinding(
    val type: FindingType,
    val severity: Severity,
    val wcagCriteria: String,
    val title: String,
    val description: String,
    val recommendation: String,
    val elementInfo: ElementInfo? = null,
) {
    /**
     * Saved in reports by name, so renaming a constant leaves older reports unreadable.
     */
    @Serializable
    enum class FindingType {
        /** A control or image with neither text nor content description. */
        MISSING_LABEL,

        /** A clickable element smaller than the minimum touch target. */
        TOUCH_TARGET,

        /** Text whose colour contrast against its background is too low. */
        LOW_CONTRAST,
    }

    /** Worst first, so sorting by ordinal lists the worst findings first. */
    @Serializable
    enum class Severity(private val icon: String, private val title: String) {
        /**
         * Saved by name in reports, so renaming a constant breaks older files; the order also sets
         * the sort order.
         */
        CRITICAL("🔴", "Critical"),
        HIGH("🟠", "High"),
        MEDIUM("🟡", "Medium"),
        LOW("🟢", "Low"),
        /**
         * INFO adds no penalty to the compliance score.
         */
        INFO("ℹ️", "Info"),
        ;

        /** Display label, e.g. "🔴 Critical". */
        fun label(): String = "$icon $title"
    }

    /**
     * The element a finding is about.
     *
     * @property displayLabel how to name the element to a person: its text, description, id or class.
     * @property bounds its screen rectangle as `[left,top][right,bottom]`.
     */
    @Serializable
    data class ElementInfo(
        val displayLabel: String?,
        val className: String? = null,
        val resourceId: String? = null,
        val bounds: String? = null,
    )
}
