/*
 * Checks that schedules trigger runs at the right virtual times. The first two tests run the whole
 * app on a TestScope's virtual clock and watch the Recorded lines it prints. runSchedule builds a
 * RunScheduler directly, with stub sources and triggers, and returns when each trigger fired and
 * which schedules finished. advanceTimeBy drives every timer, so days of schedule pass without
 * real waiting.
 */
package ge.devtool.app

import app.coverage.Pipeline
import app.coverage.RunOutcome
import app.coverage.RunScheduler
import app.coverage.Schedule
import app.coverage.ScheduleType
import ge.devtool.app.storage.AppPaths
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SchedulesTest {
    private val minute = 60_000L

    private val flow = """{"id":"home","title":"home","path":"appId: com.example\n---\n- assertVisible: Welcome\n"}"""
    /**
     * p1 runs every minute, at most twice. c1 runs once at time 0. c2 is the same but disabled and
     * must never be recorded.
     */
    private val workspace = """{"appId":"com.example","flows":[$flow],
        "pipelines":[{"id":"p1","name":"Home","stepIds":["home"],
            "schedule":{"type":"LIMITED_INTERVAL","intervalMinutes":1,"maxRuns":2}}],
        "chains":[{"id":"c1","name":"Main","stepRefs":["p1"],"schedule":{"type":"ONCE","startTime":0}},
            {"id":"c2","name":"Off","stepRefs":["p1"],"schedule":{"type":"ONCE","startTime":0,"enabled":false}}]}"""
    private val devices = """[{"serial":"emu-1","name":"Pixel","screen":[{"text":"Welcome"}]}]"""

    /**
     * backgroundScope is cancelled when runTest ends, and the clock follows the test scheduler, so
     * the app's schedules move only with advanceTimeBy.
     */
    private fun TestScope.app() = TestApp(workspace, devices, scope = backgroundScope, clock = { testScheduler.currentTime })

    @Test
    fun `the start runs a ONCE chain once and a limited scenario twice, a minute apart`() = runTest {
        app().use { t ->
            backgroundScope.launch { t.run() }
            advanceTimeBy(30_000)
            // Within the first 30 s, c1's single run and p1's first run are both recorded; the
            // disabled c2 isn't.
            assertEquals(listOf("Recorded CHAIN c1: PASSED", "Recorded PIPELINE p1: PASSED"), recorded(t).sorted())
            advanceTimeBy(minute)
            assertEquals(3, recorded(t).size, t.output())
            advanceTimeBy(10 * minute)
            assertEquals(listOf("c1", "p1", "p1"), t.app.runScheduler.runs.value.map { it.targetName }.sorted())
            val w = t.app.workspace.workspace.value
            // Finished schedules are cleared from the stored workspace.
            assertEquals(listOf(null, null), listOf(w.pipelines[0].schedule, w.chains[0].schedule))
        }
    }

    @Test
    fun `a trigger answers false while another run holds the device`() = runTest {
        app().use { t ->
            val holder = backgroundScope.launch { t.app.deviceLease.acquire(); awaitCancellation() }
            backgroundScope.launch { t.run() }
            advanceTimeBy(30_000)
            assertEquals(emptyList<String>(), recorded(t))
            holder.cancel()
            advanceTimeBy(minute)
            assertEquals(listOf("Recorded PIPELINE p1: PASSED"), recorded(t))
        }
    }

    /**
     * Keeps only the Recorded lines, cut before " (" so the details after it don't affect
     * comparisons.
     */
    private fun recorded(t: TestApp) = t.lines.filter { it.startsWith("Recorded") }.map { it.substringBefore(" (") }

    /** Runs [schedule] of pipeline `p` for [days] of virtual time from [start]; returns the trigger times and finished ids. */
    private fun TestScope.runSchedule(
        schedule: Schedule,
        days: Int = 1,
        start: Long = 0,
        outcome: (Int) -> RunOutcome? = { RunOutcome.PASSED },
    ): Pair<List<Long>, List<String>> {
        // A fresh temporary data folder for each call keeps stored state from carrying over
        // between schedules.
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, Files.createTempDirectory("sched").toString())
        val times = mutableListOf<Long>()
        val finished = mutableListOf<String>()
        var current: Schedule? = schedule
        val t0 = testScheduler.currentTime
        // Virtual time is measured from the call, so the clock reads start at first and then
        // follows the test scheduler.
        val clock = { start + testScheduler.currentTime - t0 }
        // lateinit lets the trigger closure call finishRun on the scheduler it is passed to.
        lateinit var scheduler: RunScheduler
        scheduler = RunScheduler(
            scope = backgroundScope,
            pipelinesSource = { listOf(Pipeline("p", "P", schedule = current)) },
            chainsSource = { emptyList() },
            targetLookup = { error("unused") },
            deviceSource = { error("unused") },
            pipelineTrigger = { id ->
                times += clock()
                outcome(times.size)?.let { scheduler.finishRun(id, it) } != null
            },
            chainTrigger = { false },
            onScheduleFinished = { finished += it; current = null },
            clock = clock,
        )
        scheduler.start()
        advanceTimeBy(days * 24 * 60 * minute)
        return times to finished
    }

    @Test
    fun `a run refused while the device is busy does not count, and retryOnFail ends a schedule at its first failure`() = runTest {
        // outcome is null for the first trigger, so that refused run doesn't count. maxRuns 2 then
        // needs triggers at 0, 1 and 2 minutes before the schedule finishes.
        val limited = runSchedule(Schedule(ScheduleType.LIMITED_INTERVAL, intervalMinutes = 1, maxRuns = 2)) { n -> RunOutcome.PASSED.takeIf { n > 1 } }
        // Rounding down to 15 s steps lets a trigger land anywhere within the first 15 s after its
        // slot.
        assertEquals(listOf(0L, minute, 2 * minute), limited.first.map { it / 15_000 * 15_000 })
        assertEquals(listOf("p"), limited.second)
        val interval = Schedule(ScheduleType.INTERVAL, intervalMinutes = 60)
        // An hourly INTERVAL keeps firing after failures: 24 triggers in one day.
        assertEquals(24, runSchedule(interval) { RunOutcome.FAILED }.first.size)
        // With retryOnFail the first failure, at time 0, ends the schedule, which is then reported
        // finished.
        val strict = runSchedule(interval.copy(retryOnFail = true)) { RunOutcome.FAILED }
        assertEquals(listOf(0L), strict.first)
        assertEquals(listOf("p"), strict.second)
    }

    @Test
    fun `a DAILY schedule with weekdays runs at its time on those days only`() = runTest {
        val zone = ZoneId.systemDefault()
        val monday = LocalDateTime.of(2024, 1, 1, 10, 0) // a Monday
        // Weekday 3 here is Wednesday. Starting Monday 10:00 and running 9 days, the schedule
        // fires at 09:00 on January 3 and January 10 only; the 9:00 slot on the 1st has already
        // passed.
        val (times, _) = runSchedule(Schedule(ScheduleType.DAILY, hour = 9, weekdays = setOf(3)), 9, monday.atZone(zone).toInstant().toEpochMilli())
        val expected = listOf(3, 10).map { monday.withDayOfMonth(it).withHour(9).atZone(zone).toInstant().toEpochMilli() }
        assertEquals(expected, times.map { it / 15_000 * 15_000 })
    }
}
