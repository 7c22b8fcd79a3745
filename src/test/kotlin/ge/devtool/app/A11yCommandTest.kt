/*
 * Checks the a11y command against one device whose screen holds an unnamed clickable image and a
 * small button. A first run prints the score and issues and saves a report. A second run on the
 * same screen is skipped, and with capture off no report is made.
 */
package ge.devtool.app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class A11yCommandTest {
    /**
     * menu has no text and OK spans only 20 by 20, which gives the two issues asserted below.
     */
    private val devices = """[{"serial":"emu-1","name":"Pixel","screen":[
        {"className":"android.widget.ImageView","clickable":true,"resourceId":"menu","bounds":{"left":0,"top":0,"right":60,"bottom":60}},
        {"className":"android.widget.Button","text":"OK","clickable":true,"bounds":{"left":0,"top":100,"right":20,"bottom":120}}]}]"""

    @Test
    fun `a11y audits the selected screen, saves the report and skips an unchanged screen`() = TestApp("{}", devices, capture = true).use { t ->
        assertEquals(0, runBlocking { t.run("a11y") })
        val first = t.output()
        assertTrue(first.contains("Score: 70% | WCAG: Not conformant 2.1"), first)
        assertTrue(first.contains("🔴 Critical [1.1.1] Control has no accessible name\n       Element: menu\n       → Give the control"), first)
        assertTrue(first.contains("🟠 High [2.5.5] Touch target too small\n       Element: OK"), first)
        // The report path is read from the text after the printed label.
        val saved = File(first.substringAfter("Report saved to ").trim())
        assertTrue(saved.readText().contains("\"complianceScore\": 70"), saved.path)
        // The repeat scan of the unchanged screen exits with 1.
        assertEquals(1, runBlocking { t.run("a11y") })
        assertTrue(t.output().endsWith("♿ Screen unchanged — skipping duplicate accessibility scan"), t.output())
    }

    @Test
    fun `a11y with capture off says the report was skipped`() = TestApp("{}", devices, capture = false).use { t ->
        assertEquals(1, runBlocking { t.run("a11y") })
        assertEquals("♿ Accessibility report skipped (accessibility plugin not enabled)", t.output())
    }
}
