/*
 * Prepares a pipeline for one chain slot by merging the chain's arguments into its own and taking
 * the launch flags from LaunchFlags.
 */
package app.coverage

internal data class ChainSlotLaunch(
    val pipeline: Pipeline,
    val isContinuation: Boolean,
    val slotClearState: Boolean,
) {
    companion object {
        /**
         * The stored isContinuation comes from LaunchFlags, not directly from the argument.
         */
        fun create(pipeline: Pipeline, binding: BindingSpec, isContinuation: Boolean, arguments: List<ArgumentSpec>): ChainSlotLaunch {
            val flags = LaunchFlags.of(pipeline, binding, isContinuation)
            return ChainSlotLaunch(
                pipeline = pipeline.copy(arguments = ArgumentSpec.merge(pipeline.arguments, arguments)),
                isContinuation = flags.isContinuation,
                slotClearState = flags.slotClearState,
            )
        }
    }
}
