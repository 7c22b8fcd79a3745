/*
 * Checks the mutation commands on two fake devices, an Android Pixel and an iOS iPhone, that show
 * the same three texts. mutate breaks the screen element by element and reports which breaks a
 * flow or chain caught. checks lists saved checks, fix appends a suggested assertion to the flow,
 * and ignore leaves named elements out of later checks. Each test issues its commands in order
 * against one app, so each command sees the history and flow edits left by those before it.
 */
package ge.devtool.app

import app.coverage.MutationRunState.RunPhase
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MutationCommandTest {
    private val workspace = """{"appId":"com.example","flows":[{"id":"f1","title":"Login flow","path":"- tapOn: Login\n- assertVisible: Password\n"}],
        "pipelines":[{"id":"p1","name":"Sign in","stepIds":["f1"]}],"chains":[{"id":"c1","name":"All","stepRefs":["p1"]}]}"""
    private val screen = """[{"text":"Login"},{"text":"Password"},{"text":"Help"}]"""
    private val devices = """[{"serial":"a1","name":"Pixel","screen":$screen},{"serial":"i1","name":"iPhone","platform":"IOS","screen":$screen}]"""

    /**
     * Clears the collected lines first, so the result holds only this command's output. It fails
     * with that output if the exit code isn't code.
     */
    private fun TestApp.take(vararg args: String, code: Int = 0): String = runBlocking {
        lines.clear()
        assertEquals(code, run(*args), output())
        output()
    }

    private fun assertHas(out: String, vararg parts: String) = parts.forEach { assertTrue(it in out, "$it\n---\n$out") }

    @Test
    fun `mutate checks a flow, a chain on two platforms, says Pick a device and keeps a cancelled check`() = TestApp(workspace, devices).use { t ->
        assertHas(t.take("mutate", "f1"), "Login flow on Pixel · a1: DONE", "Total 6 · caught 4 · survived 2 · inconclusive 0",
            "✅ caught: Remove element Login — caught in tapOn: Login", "✅ caught: Change text Password — caught in assertVisible: Password",
            "❌ survived: Remove element Help — flow still passed", "Saved in the mutation history of f1 as mutate_f1_")
        // With both devices, the chain's one scenario runs once per platform, so every count
        // doubles: 12 total, 6 breaks per lane.
        assertHas(t.take("mutate", "chain:c1", "--devices", "a1,i1"), "Total 12 · caught 8 · survived 4",
            "Sign in (Android): caught 4 · survived 2", "Sign in (iOS): caught 4 · survived 2",
            "Lane Pixel (Android): 6 of 6 breaks", "Lane iPhone (iOS): 6 of 6 breaks")
        // An unknown serial in --devices ends with the single line "Pick a device" and exit code
        // 1.
        assertEquals("Pick a device", t.take("mutate", "f1", "--devices", "x9", code = 1))
        val cancelled = runBlocking {
            val command = async { t.take("mutate", "f1", code = 1) }
            // Waiting for the BREAKING phase makes cancelRun hit a check in progress. The
            // cancelled check is still saved, as check 2.
            t.app.mutationRunManager.runState.first { it?.phase == RunPhase.BREAKING }
            t.app.mutationRunManager.cancelRun()
            command.await()
        }
        assertHas(cancelled, ": CANCELLED", "Saved in the mutation history of f1", "(check 2)")
    }

    @Test
    fun `checks lists the saved checks, fix adds the suggested assertion, ignore leaves elements out`() = TestApp(workspace, devices).use { t ->
        t.take("mutate", "f1")
        t.take("mutate", "f1")
        val checks = t.take("checks", "f1")
        // Both earlier runs of f1 are listed, each matching the line exactly once.
        assertEquals(2, Regex("mutate_f1_\\d+ {2}DONE {2}total 6 · caught 4 · survived 2").findAll(checks).count(), checks)
        assertHas(checks, "Latest:", "Login flow (Android): caught 4 · survived 2", "❌ survived: Remove element",
            "Suggested after step 2: - assertVisible: \"Help\"")
        // The recording holds only the flow's two steps, so step 3 is refused with exit code 1.
        assertEquals("Step 3 isn't in the check's recording.", t.take("fix", "f1", "Login flow", "3", code = 1))
        // fix appends the suggested assertVisible on Help after step 2; running it again finds the
        // step present and refuses.
        assertTrue(t.take("fix", "f1", "Login flow", "2").endsWith("- assertVisible: Password\n- assertVisible: \"Help\"\n"))
        assertEquals("The suggested step is already in the flow.", t.take("fix", "f1", "Login flow", "2", code = 1))
        // With Help now asserted, its two breaks are caught too: 6 of 6.
        assertHas(t.take("mutate", "f1"), "Total 6 · caught 6 · survived 0", "✅ caught: Remove element Help — caught in assertVisible: Help")
        t.take("ignore", "help", "Help")
        assertEquals("help = Help", t.take("ignore"))
        // Ignoring Help removes its 2 breaks from the check, leaving 4.
        assertHas(t.take("mutate", "f1"), "Total 4 · caught 4")
        val latest = t.app.mutationHistory.entriesFor("f1").last()
        // Deleting the latest check's report.json makes checks show the missing-report note in
        // place of its details.
        File(t.app.driver.runFile(latest.runKey), "report.json").delete()
        assertHas(t.take("checks", "f1"), "⊘ The full report of this check is no longer on disk.")
    }
}
