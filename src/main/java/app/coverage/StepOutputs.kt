package app.coverage

/**
 * Builds the flow text run for one scenario step: the step's own text with its [BindingSpec]
 * applied (a `clearState` command when the binding asks for it) and, unless the step continues
 * the session of an earlier one, the locale set-up. The set-up commands go right after the flow
 * header (the `---` line), or at the top when the flow has no header.
 */
internal object StepOutputs {
    @Suppress("UNUSED_PARAMETER")
    fun build(command: String, binding: BindingSpec, index: Int, isContinuation: Boolean, locale: String?): String {
        val setup = buildList {
            if (binding.clearState) add("- clearState")
            if (!isContinuation && !locale.isNullOrBlank()) add("- setLocale: \"$locale\"")
        }
        // With nothing to insert, the step text is returned exactly as given.
        if (setup.isEmpty()) return command
        val lines = command.lines()
        // indexOfFirst gives -1 when there is no `---` line, so bodyStart is 0 and the set-up goes
        // first. Example: `---` at index 1 gives bodyStart 2.
        val bodyStart = lines.indexOfFirst { it.trim() == "---" } + 1
        // clearState is always placed before setLocale. Rejoining with "\n" turns any "\r\n" line
        // ending into "\n".
        return (lines.take(bodyStart) + setup + lines.drop(bodyStart)).joinToString("\n")
    }
}
