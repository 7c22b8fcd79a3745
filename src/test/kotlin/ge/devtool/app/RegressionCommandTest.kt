/*
 * Checks the regression suite across devices and the shard planner. The Pixel shows Login and
 * Promo, while the iPhone shows only Login. So pipeline p2, which asserts Promo, can fail only on
 * the iPhone. run builds a fresh app for each call and returns the exit code together with the
 * full output.
 */
package ge.devtool.app

import app.coverage.ShardPlan
import app.coverage.ShardPlanner
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RegressionCommandTest {
    private val workspace = """{"appId": "com.example",
        "flows": [{"id": "login", "title": "Login", "path": "- tapOn: Login"},
                  {"id": "promo", "title": "Promo", "path": "- assertVisible: Promo"}],
        "pipelines": [{"id": "p1", "name": "Sign in", "stepIds": ["login"]},
                      {"id": "p2", "name": "Promotions", "stepIds": ["promo"]}]}"""
    private val pixel = """{"serial": "emu", "name": "Pixel", "screen": [{"text": "Login"}, {"text": "Promo"}]}"""
    private val iphone = """{"serial": "sim", "name": "iPhone", "platform": "IOS", "screen": [{"text": "Login"}]}"""

    private fun run(devices: String, vararg args: String): Pair<Int, String> =
        TestApp(workspace, devices).use { t -> runBlocking { withTimeout(30_000) { t.run(*args) } } to t.output() }

    @Test
    fun `an item failing on one device's screen is FAILED there only, after its retries`() {
        // --retries 1 gives a failing item one more attempt, shown as attempt 2, before it counts
        // as FAILED. Items passing on the Pixel are unaffected, so the suite has 3 passes and 1
        // failure.
        val (code, out) = run("[$pixel, $iphone]", "regression", "--retries", "1", "pipeline:p1", "pipeline:p2")
        assertEquals(1, code)
        listOf("pipeline::p1 on emu: PASSED", "pipeline::p1 on sim: PASSED", "pipeline::p2 on emu: PASSED", "pipeline::p2 on sim: FAILED",
            "Suite: FAILED (3 passed, 1 failed)", "[iOS] Promotions (attempt 2)", "[iOS] Exit code: 1", "[Android] Exit code: 0",
            "FAILED  Promotions on iPhone, attempt 2 — assertVisible: Promo — no element \"Promo\" on the screen",
        ).forEach { assertTrue(it in out, "$it\n$out") }
        // The output has exactly four indented lines, matching 2 pipelines on 2 devices.
        assertEquals(4, out.lines().count { it.startsWith("  ") })
    }

    @Test
    fun `with fail-fast the first failure stops the suite and the items that never ran are aborted`() {
        // p2 runs first and fails on the iPhone, so p1 never starts. It ends NOT_RUN, is listed as
        // ABORTED, and its tapOn step never appears in the output.
        val (code, out) = run("[$iphone]", "regression", "--fail-fast", "pipeline:p2", "pipeline:p1")
        assertEquals(1, code)
        listOf("Stopped: \"Promotions\" failed (stop on first failure)", "pipeline::p1 on sim: NOT_RUN", "Suite: FAILED (0 passed, 1 failed)",
            "ABORTED  Sign in on iPhone",
        ).forEach { assertTrue(it in out, "$it\n$out") }
        assertTrue("tapOn: Login" !in out, out)
    }

    @Test
    fun `without online devices nothing runs`() {
        // The only device is offline, so nothing runs and the command exits with 1 and that single
        // line.
        val (code, out) = run("""[{"serial": "emu", "online": false}]""", "regression", "pipeline:p1")
        assertEquals(1 to "No online devices selected", code to out)
    }

    @Test
    fun `sharding hands the longest items to the least loaded device, keeping their order`() {
        // Worked case: longest first, b (50) goes to s1, and c (30) goes to the idle s2. d (20)
        // goes to s2, now at 30 against 50. a (10) meets a 50–50 tie and goes to s1. Each group
        // keeps input order, so s1 gets a, b and s2 gets c, d.
        val split = ShardPlanner.split(true, listOf("a", "b", "c", "d"), listOf("s1", "s2"), mapOf("a" to 10L, "b" to 50L, "c" to 30L, "d" to 20L))
        assertEquals(ShardPlan.Grouped(mapOf("s1" to listOf("a", "b"), "s2" to listOf("c", "d"))), split)
        // With the first argument false the planner returns a Single plan over all devices with
        // the items unsplit.
        assertEquals(ShardPlan.Single(listOf("s1", "s2"), listOf("a")), ShardPlanner.split(false, listOf("a"), listOf("s1", "s2"), emptyMap()))
    }
}
