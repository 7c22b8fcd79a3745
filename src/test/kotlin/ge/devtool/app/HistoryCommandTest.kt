/*
 * Checks the history command over runs kept by an earlier start of the program and runs recorded
 * by this one, and checks that runs are stamped with a commit. A second app, created after
 * run_history.json is written, loads the earlier runs. recordRun adds the new runs and publishes
 * one RunCompleted event for each. The second test makes the data folder a git repository and
 * expects the short HEAD commit beside each run, with two runs on the same commit counted as one.
 */
package ge.devtool.app

import app.coverage.EventBus
import app.coverage.RunOutcome
import app.coverage.RunOutcome.FAILED
import app.coverage.RunOutcome.PASSED
import app.coverage.RunRecord
import app.coverage.TargetKind
import ge.devtool.app.model.AppEvent
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryCommandTest {
    /**
     * minute sets the timestamp in whole minutes; every record is a 1000 ms CHAIN run whose key
     * equals its target name.
     */
    private fun record(target: String, outcome: RunOutcome, minute: Long) =
        RunRecord(targetName = target, key = target, kind = TargetKind.CHAIN, timestamp = minute * 60_000, durationMs = 1000, outcome = outcome)

    @Test
    fun `history keeps the runs of earlier starts, gives stats and the verdict, and clears a target`() = TestApp("{}", "[]").use { t ->
        // Two passes kept by an earlier start of the program; this start records two failures and another chain.
        File(t.dir, "run_history.json").writeText(Json.encodeToString(ListSerializer(RunRecord.serializer()), listOf(record("c1", PASSED, 1), record("c1", PASSED, 2))))
        // TestApp's own app was created before the file existed, so a new app over the same data
        // folder is needed to load the two earlier passes.
        val app = createApp(t.scope) { false }
        // UNDISPATCHED starts collecting at once, before any recordRun call, so none of the four
        // events is missed.
        val published = t.scope.async(start = CoroutineStart.UNDISPATCHED) { EventBus.events.take(4).toList() }
        listOf(record("c1", FAILED, 3), record("c1", FAILED, 4), record("c2", PASSED, 5), record("c2", PASSED, 6)).forEach(app.runScheduler::recordRun)
        val lines = mutableListOf<String>()
        val commands = Commands(app) { lines += it }
        runBlocking {
            assertEquals(0, commands.run(listOf("history")))
            assertEquals(0, commands.run(listOf("history", "c1")))
            assertEquals(0, commands.run(listOf("history", "c2", "--clear")))
            assertEquals(0, commands.run(listOf("history")))
        }
        val out = lines.joinToString("\n")
        // 6 runs are the 2 earlier c1 passes, 2 c1 failures and 2 c2 passes. 4 of 6 rounds to 67%.
        assertTrue(out.contains("Runs: 6  passed: 4  failed: 2  pass rate: 67%"), out)
        assertTrue(out.contains("Change since the previous window: pass rate +0%, duration +0 ms"), out)
        assertEquals(listOf("c1", "c1", "c2", "c2"), runBlocking { withTimeout(5_000) { published.await() } }.map { (it as AppEvent.RunCompleted).targetName })
        // c1 has two passes followed by two failures, and the test expects it to be named the
        // flakiest and reported as broken for its last 2 runs.
        assertTrue(out.contains("Flakiest: c1 (2 passed, 2 failed, flip rate 100%)"), out)
        assertTrue(Regex("broken: failing since .+, 2 runs in a row after the last pass ").containsMatchIn(out), out)
        // --clear drops c2's 2 runs, leaving c1's 4: 2 passed, 2 failed, 50%.
        assertTrue(out.contains("Removed 2 runs of c2.\nRuns: 4  passed: 2  failed: 2  pass rate: 50%"), out)
    }

    @Test
    fun `runs are stamped with the commit of the data folder and one commit counts once`() = TestApp("{}", "[]").use { t ->
        fun git(vararg args: String) = ProcessBuilder("git", "-c", "user.name=t", "-c", "user.email=t@t", *args)
            .directory(t.dir).redirectErrorStream(true).start().run { inputStream.bufferedReader().readText().trim().also { waitFor() } }
        git("init", "-q")
        git("commit", "-q", "--allow-empty", "-m", "first")
        val commit = git("rev-parse", "--short", "HEAD")
        t.app.runScheduler.recordRun(record("c1", PASSED, 1))
        t.app.runScheduler.recordRun(record("c1", FAILED, 2))
        runBlocking { t.run("history"); t.run("history", "c1") }
        // Both runs fall on the one commit, and the summary shows a single failed run, so the
        // later record is the one counted.
        assertTrue(t.output().startsWith("Runs: 1  passed: 0  failed: 1"), t.output())
        assertTrue(t.output().contains("FAILED  1000 ms    $commit\n"), t.output())
    }
}
