package ge.devtool.app.a11y.model

import kotlinx.serialization.Serializable

/**
 * The accessibility audit of one screen.
 *
 * @property complianceScore 0-100: 100 for a screen without findings, less per finding by severity.
 * @property wcagLevel the highest WCAG conformance level that no finding fails.
 * @property critical number of findings of [AccessibilityFinding.Severity.CRITICAL]; [high], [medium], [low] likewise.
 * @property elementCount number of elements scanned.
 */
@Serializable
data class AccessibilityScanResult(
    val findings: List<AccessibilityFinding>,
    val complianceScore: Int,
    val wcagLevel: WcagLevel,
    val critical: Int,
    val high: Int,
    val medium: Int,
    val low: Int,
    val elementCount: Int,
) {
    /** WCAG conformance level reached, lowest first. */
    @Serializable
    enum class WcagLevel(val title: String, val version: String) {
        /**
         * Order matters: the scanner takes the level one ordinal below the lowest failed one, so
         * NONE must stay first.
         */
        NONE("Not conformant", "2.1"),
        A("Level A", "2.1"),
        AA("Level AA", "2.1"),
        AAA("Level AAA", "2.1"),
    }
}
