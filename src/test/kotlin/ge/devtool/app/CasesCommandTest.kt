/*
 * Runs the cases command against a small inline workspace. A known chain lists its flows in run
 * order, with the nested chain's flows expanded in place. An unknown chain id returns exit code 1
 * and prints an error line.
 */
package ge.devtool.app

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CasesCommandTest {
    private val workspace = """{"flows":[
        {"id":"login","title":"Login","path":"","module":"  QA-7 "},
        {"id":"pay","title":"Pay","path":""},
        {"id":"out","title":"Logout","path":""}],
      "chains":[
        {"id":"main","name":"Main","stepRefs":["flow::login","chain::sub","flow::pay"]},
        {"id":"sub","name":"Sub","stepRefs":["flow::out"]}]}"""

    @Test
    fun `cases lists a chain's cases in run order with nested chains expanded`() = TestApp(workspace, "[]").use { t ->
        assertEquals(0, runBlocking { t.run("cases", "main") })
        assertEquals(1, runBlocking { t.run("cases", "nope") })
        // main's refs are flow::login, chain::sub (which holds out) and flow::pay, so the cases
        // are Login, Logout, Pay, 3 in all. Only login has a module, so the other two print "(no
        // external key)".
        assertEquals(
            "Chain main: 3 case(s)\n  1. Login  QA-7\n  2. Logout  (no external key)\n  3. Pay  (no external key)\nUnknown chain: nope",
            t.output(),
        )
    }
}
