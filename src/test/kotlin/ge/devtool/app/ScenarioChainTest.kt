/*
 * Runs scenarios (pipelines) and chains through the commands on a fake device showing Login and
 * Welcome but no Cart, so every step asserting Cart fails. The workspace holds a passing scenario,
 * one whose failing step is retried, one that stops at a failure, one whose failing step
 * continues, a nested chain, and a chain that nests itself. run builds a fresh app for each
 * command. The tests that pass capture as true expect accessibility lines (♿) in the output.
 */
package ge.devtool.app

import app.coverage.EventBus
import app.coverage.RunOutcome
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScenarioChainTest {
    private fun flow(id: String, body: String) = """{"id":"$id","title":"$id","path":"appId: com.example\n---\n$body"}"""

    /**
     * Binding keys are 0-based step indexes. In p2, key 1 is the cart step, with two attempts. In
     * p4, key 0 lets the cart failure continue. In c3, key 1 is the Sad slot, also with two
     * attempts.
     */
    private val workspace = """{"appId":"com.example",
        "flows":[${flow("login", "- tapOn: Login\n")}, ${flow("home", "- assertVisible: Welcome\n")},
            ${flow("cart", "- assertVisible: Cart\n")}],
        "pipelines":[{"id":"p1","name":"Happy","stepIds":["login","home"]},
            {"id":"p2","name":"Sad","stepIds":["login","cart"],"bindings":{"1":{"maxAttempts":2}}},
            {"id":"p3","name":"Stop","stepIds":["cart","home"]},
            {"id":"p4","name":"Go on","stepIds":["cart","home"],"bindings":{"0":{"continueOnFailure":true}}}],
        "chains":[{"id":"c1","name":"Main","stepRefs":["p1","p1","chain::c2"]},
            {"id":"c2","name":"Nested","stepRefs":["p1"]},
            {"id":"c3","name":"Failing","stepRefs":["p1","p2","p1"],"bindings":{"1":{"maxAttempts":2}}},
            {"id":"c4","name":"Self","stepRefs":["chain::c4"]}]}"""

    private val devices = """[{"serial":"emu-1","name":"Pixel","screen":[
        {"text":"Login","bounds":{"left":0,"top":0,"right":300,"bottom":120}},
        {"text":"Welcome","bounds":{"left":0,"top":120,"right":300,"bottom":240}}]}]"""

    /** Runs one command on a fresh app; returns its exit code and output. */
    private fun run(vararg args: String, capture: Boolean = false): Pair<Int, String> =
        TestApp(workspace, devices, capture).use { t -> runBlocking { t.run(*args) } to t.output() }

    @Test
    fun `scenario runs its steps through the start's wiring`() {
        TestApp(workspace, devices, true).use { t ->
            val steps = t.scope.async(start = CoroutineStart.UNDISPATCHED) { t.app.eventBus.progress.filterIsInstance<EventBus.Started>().take(2).toList() }
            assertEquals(0, runBlocking { t.run("scenario", "p1") }, t.output())
            val out = t.output()
            assertTrue(out.contains("Step 1 login: PASSED\n  ♿ 100% Level AAA"), out)
            assertTrue(out.contains("Step 2 home: PASSED\nExit code: 0"), out)
            assertEquals(listOf(0, 1), runBlocking { withTimeout(5_000) { steps.await() } }.map { it.index })
        }
        assertTrue(run("scenario", "nope").second.contains("Unknown scenario: nope"))
    }

    @Test
    fun `a failed step is retried as its binding allows, then stops the scenario unless it continues`() {
        val (code, out) = run("scenario", "p2")
        assertEquals(1, code, out)
        // maxAttempts 2 gives cart exactly two attempts: Retry 2/2 appears, Retry 3 never does.
        assertTrue(out.contains("⟳ Retry 2/2: cart") && !out.contains("Retry 3"), out)
        assertTrue(out.contains("Step 2 cart: FAILED — Exit code: 1 after 2 attempts"), out)
        val stop = run("scenario", "p3").second
        // p3's first step, cart, fails, so home is never run and stays PENDING with the skip
        // reason.
        assertTrue(stop.contains("Step 2 home: PENDING — Skipped after \"cart\" failed"), stop)
        val goOn = run("scenario", "p4")
        assertEquals(1, goOn.first)
        // continueOnFailure lets home run and pass after cart fails, yet the scenario still exits
        // with 1.
        assertTrue(goOn.second.contains("Step 1 cart: FAILED — Failed (continuing)\nStep 2 home: PASSED"), goOn.second)
    }

    @Test
    fun `chain runs its scenarios and nested chain and keeps one record`() = TestApp(workspace, devices, true).use { t ->
        assertEquals(0, runBlocking { t.run("chain", "c1") }, t.output())
        val out = t.output()
        assertTrue(out.contains("Slot 1 Happy: PASSED"), out)
        assertTrue(out.contains("Slot 2 Happy: PASSED"), out)
        assertTrue(out.contains("Slot 3 Nested: PASSED"), out)
        assertEquals(2, Regex("♿ 100%").findAll(out).count(), out)
        // The whole chain keeps a single run record; its slots and the nested chain add none.
        assertEquals(listOf("c1" to RunOutcome.PASSED), t.app.runScheduler.runs.value.map { it.targetName to it.outcome })
    }

    @Test
    fun `a failed slot fails the chain and a chain that nests itself stops`() {
        val (code, out) = run("chain", "c3")
        assertEquals(1, code, out)
        // The Sad slot gets two attempts, and each one retries its cart step, so the inner retry
        // line appears twice.
        assertEquals(2, Regex("⟳ Retry 2/2: cart").findAll(out).count(), out)
        assertTrue(out.contains("⟳ Retry 2/2: Sad") && !out.contains("Retry 3/2"), out)
        // Once Sad has failed, the third slot is skipped, not run.
        assertTrue(out.contains("Slot 3 Happy: SKIPPED\n  ⊘ Skipped after \"Sad\" failed"), out)
        assertTrue(out.contains("Recorded CHAIN c3: FAILED, failed slot: Sad"), out)
        val cycle = run("chain", "c4")
        assertEquals(1, cycle.first)
        // c4 refers to itself, so its only slot fails with a cycle message and the command exits
        // with 1.
        assertTrue(cycle.second.contains("Slot 1 Self: FAILED\n  ✕ Chain cycle detected"), cycle.second)
    }
}
