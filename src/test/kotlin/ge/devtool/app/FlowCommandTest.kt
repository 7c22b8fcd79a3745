/*
 * Checks the flow command and the run lifecycle behind it on a fake device showing Login and
 * Welcome. The first test runs a passing flow, a failing one, a draft file and an unknown id, and
 * expects only the passed run to be kept in the run history. The second test stops a run while it
 * is still queued behind a held device lease, then runs a flow that calls itself. It expects both
 * to end unkept, with the device still free for a later passing run.
 */
package ge.devtool.app

import app.coverage.RunOutcome
import java.io.File
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FlowCommandTest {
    private fun flow(id: String, body: String) = """{"id":"$id","title":"$id","path":"appId: com.example\n---\n$body"}"""

    private val workspace = """{"appId":"com.example","flows":[
        ${flow("login", "- tapOn: Login\n- assertVisible: Welcome\n")},
        ${flow("broken", "- tapOn: Login\n- assertVisible: Checkout\n")},
        ${flow("loop", "- runFlow: loop\n")}]}"""

    private val devices = """[{"serial":"emu-1","name":"Pixel","screen":[
        {"text":"Login","bounds":{"left":0,"top":0,"right":9,"bottom":9}},
        {"text":"Welcome","bounds":{"left":0,"top":9,"right":9,"bottom":19}}]}]"""

    @Test
    fun `flow runs on the selected device and keeps passed runs`() = TestApp(workspace, devices).use { t ->
        runBlocking {
            withTimeout(20_000) {
                assertEquals(0, t.run("flow", "login"))
                assertEquals(1, t.run("flow", "broken"))
                File(t.dir, "draft.yaml").writeText("- assertVisible: Welcome\n")
                // A draft file runs under the name __editor_run__, as the expected output shows,
                // not under a workspace flow id.
                assertEquals(0, t.run("flow", "--draft", File(t.dir, "draft.yaml").path))
                assertEquals(1, t.run("flow", "nope"))
            }
        }
        val out = t.output()
        assertTrue(out.contains("login: PASSED on Pixel\n✅ tapOn: Login\n✅ assertVisible: Welcome"), out)
        assertTrue(out.contains("❌ assertVisible: Checkout — no element \"Checkout\" on the screen"), out)
        // A failed run reports its exit code and the path of its log, runs/<flow id>/run.log,
        // inside the data folder.
        assertTrue(out.contains("Exit code: 1\nReport: ${File(t.dir, "runs/broken/run.log").path}"), out)
        assertTrue(out.contains("__editor_run__: PASSED\n✅ assertVisible: Welcome"), out)
        assertTrue(out.contains("Unknown flow: nope"), out)
        // History is looked up by flow id; broken has no entry because its run failed.
        assertEquals(listOf("login"), t.app.flowRunHistory.entriesFor("login").map { it.name })
        assertTrue(t.app.flowRunHistory.entriesFor("broken").isEmpty())
    }

    @Test
    fun `a stop while queued and a failed build end the entry unkept and free the device`() = TestApp(workspace, devices).use { t ->
        val fem = t.app.flowExecutionManager
        runBlocking {
            withTimeout(20_000) {
                t.app.connectDevices()
                // holder takes the lease and never releases it, so login stays queued. stopRun
                // ends it there, and awaitEnd on a fresh Commands returns its end state.
                val holder = t.scope.launch { t.app.deviceLease.acquire(); awaitCancellation() }
                fem.launchUnit("login")
                fem.stopRun("login")
                val stopped = Commands(t.app) {}.awaitEnd("login")
                assertEquals(RunOutcome.STOPPED to "Stopped by user", stopped.outcome to stopped.message)
                holder.cancel()
                // loop calls runFlow on itself, so the run ends STOPPED with a cycle message and
                // exit code 1. The later login pass shows the device was freed after both earlier
                // ends.
                assertEquals(1, t.run("flow", "loop"))
                assertEquals(0, t.run("flow", "login"))
            }
        }
        assertTrue(t.output().contains("loop: STOPPED\nrunFlow cycle: loop -> loop"), t.output())
        assertEquals(listOf("login"), t.app.flowRunHistory.entriesFor("login").map { it.name })
        assertTrue(t.app.flowRunHistory.entriesFor("loop").isEmpty())
    }
}
