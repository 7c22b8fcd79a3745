package app.coverage

/** Launch flags of a chain slot. */
data class LaunchFlags(
    val isContinuation: Boolean,
    val slotClearState: Boolean,
) {
    /**
     * Example: a binding with clearState true on a continued slot gives slotClearState false.
     */
    companion object {
        /** A continued slot keeps the app session, so it never clears the state. */
        fun of(pipeline: Pipeline, binding: BindingSpec, isContinuation: Boolean): LaunchFlags =
            LaunchFlags(
                isContinuation = isContinuation,
                slotClearState = binding.clearState && !isContinuation,
            )
    }
}
