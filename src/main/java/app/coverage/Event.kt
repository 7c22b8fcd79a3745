package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A progress event of a mutation run, as the runner emits it through
 * [ExecutionDriver.execute]. [serial] names the device the event came from,
 * when known; [MutationRunState.applyEvent] folds the events into the run.
 */
sealed interface Event {
    /**
     * Null when the runner does not name a device; copyWithSerial stamps one on afterwards.
     */
    val serial: String?

    /** This event with [serial] as its device. */
    fun copyWithSerial(serial: String): Event

    /** The baseline run (the unbroken flow) started. */
    data class Baseline(override val serial: String? = null) : Event {
        /**
         * The data class copy keeps every other field; only the device changes.
         */
        override fun copyWithSerial(serial: String): Event = copy(serial = serial)
    }

    /** The baseline run reached [step] of [total], named [name]. */
    data class Step(
        val step: Int,
        val total: Int,
        val name: String,
        override val serial: String? = null,
    ) : Event {
        /**
         * step and total pass through unchanged, so Step(3, 10, ...) stays step 3 of 10 on the new
         * device.
         */
        override fun copyWithSerial(serial: String): Event = copy(serial = serial)
    }

    /** [count] more breaks were planned. */
    data class Planned(val count: Int, override val serial: String? = null) : Event {
        /**
         * The count is carried as is; any summing is left to whoever folds the events.
         */
        override fun copyWithSerial(serial: String): Event = copy(serial = serial)
    }

    /** A break of kind [info] started on [target]. */
    data class Start(
        val info: Operator,
        val target: String,
        override val serial: String? = null,
    ) : Event {
        /**
         * The operator and target pass through with the device change.
         */
        override fun copyWithSerial(serial: String): Event = copy(serial = serial)
    }

    /** A per-scenario report arrived. */
    data class Scenario(val section: Section, override val serial: String? = null) : Event {
        /**
         * The section is kept as is.
         */
        override fun copyWithSerial(serial: String): Event = copy(serial = serial)
    }

    /** A per-flow check report arrived. */
    data class Check(val item: CheckItem, override val serial: String? = null) : Event {
        /**
         * The check item is the same CheckItem the coverage files store.
         */
        override fun copyWithSerial(serial: String): Event = copy(serial = serial)
    }

    /** A break on [target] finished with [record]'s outcome. */
    data class Failure(
        val record: BreakRecord,
        val target: String,
        override val serial: String? = null,
    ) : Event {
        /**
         * The record carries the Diagnostic and the mutation. Its types are serialized under fixed
         * SerialNames, so renaming the classes keeps the stored form, while changing those names
         * stops stored data from reading.
         */
        override fun copyWithSerial(serial: String): Event = copy(serial = serial)
    }

    /** A mutation operator, named by its [kind]. */
    @Serializable
    @SerialName("ge.devtool.app.e2e.execution.mutation.Operator")
    data class Operator(val kind: String)

    /** The mutation a break applied: its operator. */
    @Serializable
    @SerialName("ge.devtool.app.e2e.execution.mutation.Mutation")
    data class Mutation(val info: Operator)

    /**
     * What the run saw of a break: the check that caught it, the step that
     * failed, and whether the mutation could be applied at all.
     */
    @Serializable
    @SerialName("ge.devtool.app.e2e.execution.mutation.BreakInfo")
    data class BreakInfo(
        val caughtIn: String? = null,
        val step: Int? = null,
        val notApplied: Boolean = false,
    )

    /** One finished break: its [outcome], what was seen of it and the mutation applied. */
    @Serializable
    @SerialName("ge.devtool.app.e2e.execution.mutation.BreakRecord")
    data class BreakRecord(
        val outcome: Diagnostic,
        val info: BreakInfo,
        val mutation: Mutation,
    )
}
