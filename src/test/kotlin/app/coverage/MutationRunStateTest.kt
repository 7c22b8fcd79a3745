/*
 * Checks how MutationRunState folds run events into lanes, counts, finished entries and reports.
 * Each test builds a state, feeds events through fold and reads the result, and some then settle
 * lanes. Event i is stamped i * 10 ms, which sets the expected durations.
 */
package app.coverage

import app.coverage.MutationRunState.RunPhase
import ge.devtool.app.model.DevicePlatform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MutationRunStateTest {
    private val lanes = listOf(DeviceLane("a1", "Pixel", DevicePlatform.ANDROID), DeviceLane("i1", "iPhone", DevicePlatform.IOS))

    private fun broke(outcome: Diagnostic, serial: String?, notApplied: Boolean = false) =
        Event.Failure(Event.BreakRecord(outcome, Event.BreakInfo(notApplied = notApplied), Event.Mutation(Event.Operator("Remove element"))), "Help", serial)

    private fun MutationRunState.fold(vararg events: Event) = events.foldIndexed(this) { i, s, e -> s.applyEvent(e, i * 10L) }

    @Test
    fun `events fold into their lanes and the counts, and an ended leg gives back its unmarked breaks`() {
        val run = MutationRunState("k", "Login flow", "", 0, lanes = lanes).fold(
            Event.Baseline("a1"), Event.Planned(2, "a1"), Event.Planned(2, "i1"), Event.Start(Event.Operator("Remove element"), "Help", "a1"),
            broke(Diagnostic.CAUGHT, "a1"), broke(Diagnostic.SURVIVED, "i1"), broke(Diagnostic.INCONCLUSIVE, "a1", notApplied = true),
        )
        // Total 4 is the two lanes' planned counts, 2 + 2, and each diagnostic is counted once.
        assertEquals(listOf(RunPhase.BREAKING, 4, 1, 1, 1), listOf(run.phase, run.total, run.caught, run.survived, run.inconclusive))
        assertEquals(listOf(2 to 2, 2 to 1), run.lanes.map { it.planned to it.marks.size })
        // Newest first: a1's inconclusive break, then i1's survivor, then a1's catch.
        assertEquals(listOf("mutation not applied", "flow still passed", "step ? failed"), run.finished.map { it.detail })
        // Inconclusive at 60 and caught at 40, minus a1's Start at 30, give 30 and 10; i1 had no
        // Start and reads 0.
        assertEquals(listOf(30L, 0L, 10L), run.finished.map { it.durationMs })  // each timed from its own lane's Start
        // Ending i1 drops its planned 2 to its 1 mark, so the total falls to 3; unended, it stays
        // 4.
        val settled = run.settleLanes(listOf("i1"), true)
        assertEquals(3, settled.total)
        assertEquals(listOf(2 to false, 1 to true), settled.lanes.map { it.planned to it.ended })
        assertEquals(4, run.settleLanes(listOf("i1"), false).total)
    }

    @Test
    fun `a cancelling run stays cancelling and keeps its total`() {
        val run = MutationRunState("k", "Login flow", "", 0, phase = RunPhase.CANCELLING, lanes = lanes)
            .fold(Event.Baseline("a1"), Event.Planned(2, "a1"), Event.Planned(3))
        // Planned(3) without a serial still adds, 2 + 3 = 5, and settling keeps 5 while
        // cancelling.
        assertEquals(RunPhase.CANCELLING to 5, run.phase to run.total)
        assertEquals(5, run.settleLanes(listOf("a1"), true).total)
    }

    @Test
    fun `a flow check names its items after the flow, a chain check keeps their names`() {
        val item = CheckItem("Sign in", PlatformPart("Android", listOf("Pixel"), "android"), IssueCounts(1, 0, 0, 0, 0))
        // A flow run names its report after the run, Login flow; a CHAIN run keeps the item's own
        // name.
        assertEquals("Login flow", MutationRunState("k", "Login flow", "", 0).fold(Event.Check(item)).reports.single().name)
        val chain = MutationRunState("k", "All", "", 0, kind = MutationTargetKind.CHAIN).fold(Event.Check(item))
        assertEquals("Sign in", chain.reports.single().name)
    }
}
