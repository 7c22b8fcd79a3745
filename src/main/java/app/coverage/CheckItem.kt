package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One per-flow check report of a platform part (see [PlatformPart]): its tallies,
 * its break results, the steps its baseline recorded, and the steps that
 * would have caught its survived breaks. It is also an item of a stored
 * coverage file, with the source files the run went through in [body].
 */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.CheckItem")
data class CheckItem(
    val name: String,
    val key: PlatformPart,
    val counts: IssueCounts,
    val error: String? = null,
    val results: List<Event.BreakRecord> = emptyList(),
    val recording: Recording = Recording(),
    /** Steps that would have caught a survived break, for Apply fix. */
    val fixSteps: List<FixStep> = emptyList(),
    /** The screen (coverage item id) this item was recorded on. */
    val screenId: String? = null,
    /** The enclosing item's name; null for a root item. */
    val parent: String? = null,
    val body: CoverageBody = CoverageBody(),
) {
    /** The steps the baseline run recorded. */
    @Serializable
    @SerialName("ge.devtool.app.e2e.execution.mutation.Recording")
    data class Recording(val steps: List<RecordedStep> = emptyList())

    /** One recorded step: its place among the flow's commands, counted from 1. */
    @Serializable
    @SerialName("ge.devtool.app.e2e.execution.mutation.RecordedStep")
    data class RecordedStep(val index: Int)

    /** What the run observed of the sources. */
    @Serializable
    @SerialName("ge.devtool.app.e2e.execution.mutation.CoverageBody")
    data class CoverageBody(val files: List<CoverageObservation> = emptyList())

    /** One observed source file; [path] may be relative to the run's source root. */
    @Serializable
    @SerialName("ge.devtool.app.e2e.execution.mutation.CoverageObservation")
    data class CoverageObservation(val path: String?)
}
