/*
 * Checks the accessibility scanner's rules on hand-built UI hierarchies: missing labels, touch
 * target size and text contrast. Each finding is checked for its severity and WCAG criterion. The
 * tests then check how findings set the compliance score and the WCAG level. scan wraps analyze in
 * runBlocking with an empty callback. findings reduces each result to type, severity and
 * criterion, so tests can compare plain triples.
 */
package ge.devtool.app.a11y.scan

import app.coverage.UiHierarchy
import app.coverage.UiHierarchy.Bounds
import app.coverage.UiHierarchy.Element
import ge.devtool.app.a11y.model.AccessibilityFinding.FindingType.LOW_CONTRAST
import ge.devtool.app.a11y.model.AccessibilityFinding.FindingType.MISSING_LABEL
import ge.devtool.app.a11y.model.AccessibilityFinding.FindingType.TOUCH_TARGET
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity.CRITICAL
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity.HIGH
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity.MEDIUM
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.a11y.model.AccessibilityScanResult.WcagLevel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AccessibilityScannerTest {
    private fun scan(vararg elements: Element): AccessibilityScanResult =
        runBlocking { AccessibilityScanner.analyze(UiHierarchy(elements.toList())) {} }

    private fun findings(vararg elements: Element) = scan(*elements).findings.map { Triple(it.type, it.severity, it.wcagCriteria) }

    /**
     * A box at the origin, size wide by height high; square when height is left out.
     */
    private fun box(size: Int, height: Int = size) = Bounds(0, 0, size, height)

    @Test
    fun `a clean screen scores 100 at level AAA`() {
        // The test expects none of these to be flagged. They are a 48 dp labelled button in black
        // on white, a small image with a description, and text with no background colour. The last
        // two are a colour that isn't hex and a clickable element of zero size.
        val result = scan(
            Element(text = "Pay", className = "Button", clickable = true, bounds = box(48), textColor = "#000000", backgroundColor = "#FFFFFF"),
            Element(contentDescription = "Logo", className = "ImageView", bounds = box(10)),
            Element(text = "Hint", textColor = "#AAAAAA"),
            Element(text = "Bad colour", textColor = "grey", backgroundColor = "#FFFFFF"),
            Element(className = "View", clickable = true, contentDescription = "Hidden", bounds = box(0)),
        )
        assertEquals(listOf(100, 0), listOf(result.complianceScore, result.findings.size))
        assertEquals(WcagLevel.AAA, result.wcagLevel)
    }

    @Test
    fun `missing labels are critical on controls and medium on plain images`() {
        assertEquals(listOf(Triple(MISSING_LABEL, CRITICAL, "1.1.1")), findings(Element(className = "ImageButton", clickable = true, bounds = box(48))))
        // Blank text counts as no label. A clickable View without one is flagged under 4.1.2,
        // where the ImageButton above falls under 1.1.1.
        assertEquals(listOf(Triple(MISSING_LABEL, CRITICAL, "4.1.2")), findings(Element(className = "View", clickable = true, text = " ", bounds = box(48))))
        assertEquals(listOf(Triple(MISSING_LABEL, MEDIUM, "1.1.1")), findings(Element(className = "ImageView")))
    }

    @Test
    fun `touch targets under 48 dp are flagged, high under 24`() {
        assertEquals(listOf(Triple(TOUCH_TARGET, HIGH, "2.5.5")), findings(Element(text = "OK", clickable = true, bounds = box(20))))
        // 100 by 30 fails only by its 30 dp height, which is at least 24, so the finding is
        // medium.
        assertEquals(listOf(Triple(TOUCH_TARGET, MEDIUM, "2.5.5")), findings(Element(text = "OK", clickable = true, bounds = box(100, 30))))
        // A non-clickable element isn't checked for size.
        assertEquals(emptyList<Any>(), findings(Element(text = "OK", bounds = box(20))))
    }

    @Test
    fun `text under 4_5 to 1 contrast is flagged, high under 3 to 1`() {
        // #777777 on white is just under 4.5:1, so medium, and white on #AAAAAA is under 3:1, so
        // high. #767676 on white is just over 4.5:1 and passes.
        assertEquals(listOf(Triple(LOW_CONTRAST, MEDIUM, "1.4.3")), findings(Element(text = "a", textColor = "#777777", backgroundColor = "#FFFFFF")))
        assertEquals(listOf(Triple(LOW_CONTRAST, HIGH, "1.4.3")), findings(Element(text = "a", textColor = "#FFFFFF", backgroundColor = "#AAAAAA")))
        assertEquals(emptyList<Any>(), findings(Element(text = "a", textColor = "#767676", backgroundColor = "#FFFFFF")))
    }

    @Test
    fun `the score drops by severity down to 0 and the level stops below the lowest failed criterion`() {
        val small = Element(text = "OK", clickable = true, bounds = box(30))
        val faint = Element(text = "a", textColor = "#777777", backgroundColor = "#FFFFFF")
        val unlabelled = Element(className = "View", clickable = true, bounds = box(48))
        // A single medium finding takes the score from 100 to 95.
        assertEquals(listOf(95, 1), scan(small).let { listOf(it.complianceScore, it.medium) })
        assertEquals(WcagLevel.AA, scan(small).wcagLevel)
        // The level stops just below the lowest failed criterion. A 2.5.5 failure (AAA) leaves AA.
        // Adding a 1.4.3 failure (AA) leaves A. A 4.1.2 failure (A) leaves NONE.
        assertEquals(WcagLevel.A, scan(small, faint).wcagLevel)
        assertEquals(WcagLevel.NONE, scan(unlabelled).wcagLevel)
        // Six critical findings bring the score down to 0, its floor.
        assertEquals(0, scan(*Array(6) { unlabelled }).complianceScore)
    }
}
