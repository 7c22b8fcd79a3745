package app.coverage

/**
 * The workspace flows, loaded once on first use, that `runFlow` references are expanded against. A reference
 * (`- runFlow: <ref>`, or a `file: <ref>` line under `runFlow:`) to a loaded flow's id or title, with or
 * without a folder and a `.yaml`/`.yml` ending, is replaced by that flow's commands inline; other references stay.
 */
class RunFlowExpander(private val loader: () -> List<StepSpec>) {
    /**
     * Loaded on the first lookup only, so later changes to the flows are not seen.
     */
    private val units: List<StepSpec> by lazy { loader() }

    /** [source] with its references expanded; throws on a reference cycle. [name] is the flow's own name, if any. */
    fun resolve(source: String, name: String?): String = expand(source, listOfNotNull(name))

    /** [steps] with the references of each expanded. */
    fun get(steps: List<StepSpec>): List<StepSpec> =
        steps.map { it.copy(path = expand(it.path, listOf(it.id, it.title))) }

    private fun expand(source: String, trail: List<String>): String {
        val out = mutableListOf<String>()
        // Indent of the open `- runFlow:` key whose file: line is being looked for, or -1 when no
        // key is open.
        var runFlowIndent = -1
        for (line in source.lines()) {
            val indent = line.length - line.trimStart().length
            // A non-blank line at or left of that indent closes the block, so a later file: line
            // is not taken as a reference.
            if (line.isNotBlank() && indent <= runFlowIndent) runFlowIndent = -1
            val inline = INLINE_REF.matchEntire(line)
            val nested = if (runFlowIndent >= 0) FILE_REF.matchEntire(line) else null
            // Group 2 holds the reference. A trailing comment and quotes are stripped before the
            // lookup.
            val ref = (inline ?: nested)?.groupValues?.get(2)?.let(::clean)
            val unit = ref?.let(::find)
            // Unknown refs and ordinary lines are kept as they are.
            if (unit == null) {
                out += line
                if (OPEN_RUN_FLOW.matches(line)) runFlowIndent = indent
                continue
            }
            // trail holds the names of this flow and of every flow expanded above it. A repeat
            // throws IllegalStateException naming the chain of refs.
            check(unit.id !in trail && unit.title !in trail) { "runFlow cycle: ${(trail + ref).joinToString(" -> ")}" }
            // The referenced flow is expanded first, so refs are inlined at every depth.
            val body = commands(expand(unit.path, trail + unit.id))
            val pad = " ".repeat(indent)
            // An inline ref becomes an open `- runFlow:` with commands four spaces further in. A
            // file: line's commands sit at that line's own indent.
            val keyPad = if (inline != null) {
                out += "$pad- runFlow:"
                "$pad    "
            } else {
                pad
            }
            if (body.isEmpty()) {
                out += "${keyPad}commands: []"
            } else {
                out += "${keyPad}commands:"
                // Blank lines are kept without padding.
                body.forEach { out += if (it.isBlank()) it else "$keyPad  $it" }
            }
        }
        return out.joinToString("\n")
    }

    private fun find(ref: String): StepSpec? {
        // Example: `flows/login.yml` is also matched as `login`.
        val bare = ref.substringAfterLast('/').removeSuffix(".yaml").removeSuffix(".yml")
        return units.firstOrNull { it.id == ref || it.title == ref || it.id == bare || it.title == bare }
    }

    // The commands of a flow: what follows its `---` header separator, or all of it without one.
    private fun commands(flow: String): List<String> {
        val lines = flow.lines()
        val separator = lines.indexOfFirst { it.trim() == "---" }
        // With no separator indexOfFirst gives -1, so drop(0) keeps every line.
        return lines.drop(separator + 1).dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
    }

    private fun clean(raw: String): String =
        raw.replace(Regex("""\s+#.*$"""), "").trim().removeSurrounding("\"").removeSurrounding("'").trim()

    private companion object {
        // A value starting with `{` or `[` does not match, and neither does OPEN_RUN_FLOW, so such
        // lines are never expanded.
        val INLINE_REF = Regex("""^(\s*)-\s+runFlow\s*:\s*([^\s{\[].*)$""")
        val OPEN_RUN_FLOW = Regex("""^\s*-\s+runFlow\s*:\s*$""")
        val FILE_REF = Regex("""^(\s*)file\s*:\s*(.+)$""")
    }
}
