/*
 * Scores a captured screen for accessibility. The capture calls delegate to the Capture host,
 * which is installed from outside before any capture. analyze runs three independent checks on
 * each element, so one element can add up to three findings. It subtracts a severity weight per
 * finding from 100 and sets the WCAG level just below the lowest level of any failed criterion.
 * Contrast uses the WCAG relative-luminance formula on #RRGGBB colours.
 */
package ge.devtool.app.a11y.scan

import app.coverage.UiHierarchy
import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityFinding.ElementInfo
import ge.devtool.app.a11y.model.AccessibilityFinding.FindingType
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.model.AccessibilityScanResult.WcagLevel
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Accessibility audit of a device screen. Capturing the screen is the device host's job
 * ([capture]); [analyze] checks a captured [UiHierarchy] for missing labels (WCAG 1.1.1 / 4.1.2),
 * small touch targets (2.5.5) and low text contrast (1.4.3).
 */
object AccessibilityScanner {
    /** Host: dumps the UI hierarchy of a device. */
    interface Capture {
        /** The current screen of Android device [serial], or null when it has none. */
        suspend fun captureAndroid(serial: String, onLog: (String) -> Unit): UiHierarchy?

        /** The current screen of iOS device [serial], or null when it has none. */
        suspend fun captureIos(serial: String, onLog: (String) -> Unit): UiHierarchy?
    }

    /** The installed device host capture; the capture calls fail while none is installed. */
    @Volatile
    var capture: Capture? = null

    /** Minimum touch target side, in dp (WCAG 2.5.5). */
    const val MIN_TOUCH_TARGET_DP = 48

    /** Minimum contrast ratio of normal text (WCAG 1.4.3). */
    const val MIN_CONTRAST_RATIO = 4.5

    /**
     * Example: one critical and two medium findings give 100 − 20 − 5 − 5 = 70. Six criticals give
     * a penalty of 120, which max clamps to 0.
     */
    private val severityWeight = mapOf(
        Severity.CRITICAL to 20,
        Severity.HIGH to 10,
        Severity.MEDIUM to 5,
        Severity.LOW to 2,
        Severity.INFO to 0,
    )

    // Level of each criterion checked: failing it means the screen does not reach that level.
    private val criterionLevel = mapOf(
        "1.1.1" to WcagLevel.A,
        "4.1.2" to WcagLevel.A,
        "1.4.3" to WcagLevel.AA,
        "2.5.5" to WcagLevel.AAA,
    )

    /**
     * Both capture methods throw IllegalStateException while no host is installed.
     */
    suspend fun captureAndroidHierarchy(serial: String, onLog: (String) -> Unit): UiHierarchy? =
        installedCapture().captureAndroid(serial, onLog)

    suspend fun captureIosHierarchy(serial: String, onLog: (String) -> Unit): UiHierarchy? =
        installedCapture().captureIos(serial, onLog)

    private fun installedCapture(): Capture =
        capture ?: throw IllegalStateException("no device host is installed to capture the UI hierarchy")

    /** Checks every element of [hierarchy] and scores the screen. */
    suspend fun analyze(hierarchy: UiHierarchy, onLog: (String) -> Unit): AccessibilityScanResult {
        onLog("Analyzing ${hierarchy.elements.size} elements…")
        // Per element, the order is missing label, touch target, then contrast; listOfNotNull
        // drops the checks that pass.
        val findings = hierarchy.elements.flatMap { element ->
            listOfNotNull(missingLabel(element), smallTouchTarget(element), lowContrast(element))
        }
        onLog("Found ${findings.size} accessibility issue(s)")
        // getValue cannot fail, because severityWeight has an entry for every Severity.
        val penalty = findings.sumOf { severityWeight.getValue(it.severity) }
        return AccessibilityScanResult(
            findings = findings,
            complianceScore = max(0, 100 - penalty),
            wcagLevel = wcagLevel(findings),
            critical = findings.count { it.severity == Severity.CRITICAL },
            high = findings.count { it.severity == Severity.HIGH },
            medium = findings.count { it.severity == Severity.MEDIUM },
            low = findings.count { it.severity == Severity.LOW },
            elementCount = hierarchy.elements.size,
        )
    }

    /**
     * Only clickable elements and images are checked. An image is recognised by its class name
     * alone.
     */
    private fun missingLabel(element: UiHierarchy.Element): AccessibilityFinding? {
        val image = isImage(element)
        if (!element.clickable && !image) return null
        if (!element.text.isNullOrBlank() || !element.contentDescription.isNullOrBlank()) return null
        // A clickable image is CRITICAL under 1.1.1, and any other clickable element is CRITICAL
        // under 4.1.2. An image that is not clickable is MEDIUM under 1.1.1.
        return if (element.clickable) {
            AccessibilityFinding(
                type = FindingType.MISSING_LABEL,
                severity = Severity.CRITICAL,
                wcagCriteria = if (image) "1.1.1" else "4.1.2",
                title = "Control has no accessible name",
                description = "A clickable ${element.className ?: "element"} has neither text nor a content description, " +
                    "so a screen reader cannot announce what it does.",
                recommendation = "Give the control a content description (contentDescription / accessibilityLabel) that names its action.",
                elementInfo = elementInfo(element),
            )
        } else {
            AccessibilityFinding(
                type = FindingType.MISSING_LABEL,
                severity = Severity.MEDIUM,
                wcagCriteria = "1.1.1",
                title = "Image has no text alternative",
                description = "An image has no content description, so its meaning is lost to screen reader users.",
                recommendation = "Describe the image in its content description, or mark it as decorative so screen readers skip it.",
                elementInfo = elementInfo(element),
            )
        }
    }

    private fun smallTouchTarget(element: UiHierarchy.Element): AccessibilityFinding? {
        if (!element.clickable) return null
        val bounds = element.bounds
        // An element with no area is not on screen and can't be touched.
        if (bounds.width <= 0 || bounds.height <= 0) return null
        // Both sides must reach 48, so a 48×40 target is flagged.
        if (bounds.width >= MIN_TOUCH_TARGET_DP && bounds.height >= MIN_TOUCH_TARGET_DP) return null
        // The shorter side sets the severity: under 24 it is HIGH, so 20×60 is HIGH while 40×40 is
        // MEDIUM.
        val smallest = min(bounds.width, bounds.height)
        return AccessibilityFinding(
            type = FindingType.TOUCH_TARGET,
            severity = if (smallest < MIN_TOUCH_TARGET_DP / 2) Severity.HIGH else Severity.MEDIUM,
            wcagCriteria = "2.5.5",
            title = "Touch target too small",
            description = "The touch target is ${bounds.width}×${bounds.height} dp; " +
                "it should be at least ${MIN_TOUCH_TARGET_DP}×$MIN_TOUCH_TARGET_DP dp.",
            recommendation = "Enlarge the clickable area to at least ${MIN_TOUCH_TARGET_DP}×$MIN_TOUCH_TARGET_DP dp, e.g. with padding or a minimum size.",
            elementInfo = elementInfo(element),
        )
    }

    private fun lowContrast(element: UiHierarchy.Element): AccessibilityFinding? {
        if (element.text.isNullOrBlank()) return null
        // A missing colour, or one that is not in hex form, skips the contrast check for this
        // element.
        val foreground = parseColor(element.textColor) ?: return null
        val background = parseColor(element.backgroundColor) ?: return null
        val ratio = contrastRatio(foreground, background)
        // Below 3:1 the finding is HIGH, and from 3 up to 4.5 it is MEDIUM. Example: #777777 on
        // #FFFFFF is about 4.48:1, so it is MEDIUM.
        if (ratio >= MIN_CONTRAST_RATIO) return null
        // Rounded to two decimals for the message only, e.g. 2.857 shows as 2.86.
        val shown = (ratio * 100).roundToInt() / 100.0
        return AccessibilityFinding(
            type = FindingType.LOW_CONTRAST,
            severity = if (ratio < 3.0) Severity.HIGH else Severity.MEDIUM,
            wcagCriteria = "1.4.3",
            title = "Text contrast too low",
            description = "Text ${element.textColor} on ${element.backgroundColor} has a contrast ratio of $shown:1; " +
                "normal text needs at least $MIN_CONTRAST_RATIO:1.",
            recommendation = "Darken the text or lighten the background (or the reverse) until the contrast ratio is at least $MIN_CONTRAST_RATIO:1.",
            elementInfo = elementInfo(element),
        )
    }

    /**
     * Criteria missing from criterionLevel do not affect the level.
     */
    private fun wcagLevel(findings: List<AccessibilityFinding>): WcagLevel {
        val failed = findings.mapNotNull { criterionLevel[it.wcagCriteria] }
        val lowestFailed = failed.minOrNull() ?: return WcagLevel.AAA
        // The level is the one just below the lowest failed level. Failing 1.4.3 (AA) and 2.5.5
        // (AAA) gives A, and any A failure gives NONE. ordinal − 1 stays in range because
        // criterionLevel holds no NONE.
        return WcagLevel.entries[lowestFailed.ordinal - 1]
    }

    /**
     * For example, ImageView and ImageButton match, in any letter case.
     */
    private fun isImage(element: UiHierarchy.Element): Boolean =
        element.className?.contains("Image", ignoreCase = true) == true

    /**
     * The label is the first non-blank of text, content description, resource id and class name,
     * or null when all are blank.
     */
    private fun elementInfo(element: UiHierarchy.Element) = ElementInfo(
        displayLabel = listOf(element.text, element.contentDescription, element.resourceId, element.className)
            .firstOrNull { !it.isNullOrBlank() },
        className = element.className,
        resourceId = element.resourceId,
        bounds = element.bounds.toString(),
    )

    // "#RRGGBB" as (r, g, b) in 0..255, or null when it is not in that form.
    private fun parseColor(color: String?): Triple<Int, Int, Int>? {
        // One leading '#' is optional, and surrounding spaces are trimmed. Eight-digit ARGB values
        // fail the length check.
        val hex = color?.trim()?.removePrefix("#") ?: return null
        if (hex.length != 6) return null
        val value = hex.toIntOrNull(16) ?: return null
        // 0x3366CC splits into (51, 102, 204).
        return Triple(value shr 16 and 0xFF, value shr 8 and 0xFF, value and 0xFF)
    }

    // WCAG 2.x contrast ratio of two sRGB colours: (L1 + 0.05) / (L2 + 0.05), lighter over darker.
    private fun contrastRatio(a: Triple<Int, Int, Int>, b: Triple<Int, Int, Int>): Double {
        // Argument order does not matter: the lighter colour always goes on top, so the ratio runs
        // from 1 to 21.
        val la = luminance(a)
        val lb = luminance(b)
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    private fun luminance(color: Triple<Int, Int, Int>): Double {
        fun channel(value: Int): Double {
            // This converts an sRGB channel to linear light: a straight division below the 0.03928
            // threshold, and a 2.4 power curve above it.
            val c = value / 255.0
            return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }
        // Green weighs most and blue least, so pure green is far lighter than pure blue at the
        // same channel value.
        return 0.2126 * channel(color.first) + 0.7152 * channel(color.second) + 0.0722 * channel(color.third)
    }
}
