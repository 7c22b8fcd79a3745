/*
 * Runs the coverage command end to end on a fake device whose screen "home" shows Login, Welcome
 * and Cart. A plain run records nothing. The --run runs execute the flows and note which screen
 * elements their steps touched. The output then lists covered flows with their paths, a summary of
 * distinct paths, and the flows still missing. Stderr is redirected to a buffer for the test so
 * that skip notices can be asserted.
 */
package ge.devtool.app

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CoverageCommandTest {
    /**
     * Builds one workspace flow whose path field holds its YAML: an appId header, a document
     * separator, then the given steps.
     */
    private fun flow(id: String, body: String) = """{"id":"$id","title":"$id","path":"appId: com.example\n---\n$body"}"""

    private val workspace = """{"appId":"com.example","flows":[
        ${flow("login", "- tapOn: Login\n- assertVisible: Welcome\n")},
        ${flow("cart", "- tapOn: cart_button\n")},
        ${flow("checkout", "- assertVisible: Pay\n")}]}"""

    private val devices = """[{"serial":"emu-1","name":"Pixel","screenName":"home","screen":[
        {"text":"Login","resourceId":"login_button"},{"text":"Welcome"},{"text":"Cart","resourceId":"cart_button"}]}]"""

    @Test
    fun `coverage skips a busy device, then records two of three flows`() = TestApp(workspace, devices).use { t ->
        val err = ByteArrayOutputStream()
        // System.err is replaced by a buffer and restored in the finally block, so skip messages
        // can be checked without leaking into other tests.
        val stderr = System.err
        System.setErr(PrintStream(err, true))
        try {
            runBlocking {
                withTimeout(30_000) {
                    assertEquals(0, t.run("coverage"))
                    assertTrue(t.output().endsWith("Covered 0 of 3 flows\nSummary: 0 paths covered\nMissing: login, cart, checkout"), t.output())
                    // Holding the device lease and launching login keeps the device busy for the
                    // first --run, whose exit code is deliberately not asserted; stderr must show
                    // login skipped for that reason.
                    val holder = t.scope.launch { t.app.deviceLease.acquire(); awaitCancellation() }
                    t.app.flowExecutionManager.launchUnit("login")
                    t.run("coverage", "--run")
                    t.app.flowExecutionManager.stopRun("login")
                    holder.cancel()
                    // Clearing the lines leaves only the second --run's output for the final
                    // comparison.
                    t.lines.clear()
                    assertEquals(0, t.run("coverage", "--run"))
                }
            }
        } finally {
            System.setErr(stderr)
        }
        assertTrue(err.toString().contains("Skipped login: another run is using the device"), err.toString())
        assertTrue(err.toString().contains("Skipped checkout"), err.toString())
        // Paths take the screen name plus the element's resourceId when it has one, else its text.
        // login covers login_button and Welcome, and cart covers cart_button, so there are 3
        // distinct paths. checkout asserts Pay, which isn't on the screen, so it stays missing.
        assertEquals(
            """
            Covered 2 of 3 flows
              cart: screen home (home/cart_button)
              login: screen home (home/login_button, home/Welcome)
            Summary: 3 paths covered: home/Welcome, home/cart_button, home/login_button
            Missing: checkout
            """.trimIndent(),
            t.output(),
        )
    }
}
