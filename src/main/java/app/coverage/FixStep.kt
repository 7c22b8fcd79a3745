package app.coverage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A step that would have caught a survived break, to go into the flow right
 * after its recorded step [index] (counted from 1 among the flow's commands).
 * [command] is the step's flow text, e.g. `- assertVisible: "Login"`.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.execution.mutation.FixStep")
data class FixStep(val index: Int, val command: String) {

    /**
     * [source] with [command] put in as a new command right after the
     * command at [recorded]'s index, indented like the flow's commands. A
     * failure with the reason when the flow has no such command or already
     * has this step right there.
     */
    fun applyTo(source: String, recorded: CheckItem.RecordedStep): Result<String> {
        // CRLF is used if any line has it; lines() splits on both kinds, so mixed endings come out
        // uniform.
        val separator = if ("\r\n" in source) "\r\n" else "\n"
        val lines = source.lines()
        // The commands follow the `---` that ends the header; a flow without one is all commands.
        val start = lines.indexOfFirst { it.trim() == "---" } + 1
        // Every list item counts here, nested ones included.
        val itemLines = (start until lines.size).filter { lines[it].trimStart().startsWith("-") }
        // The smallest run of leading spaces is the command indent; tabs are not counted as
        // indent.
        val indent = itemLines.minOfOrNull { lines[it].indexOfFirst { c -> c != ' ' } }
            ?: return Result.failure(IllegalStateException("The flow has no commands."))
        // Deeper items are parts of a command, not commands.
        val commands = itemLines.filter { lines[it].indexOfFirst { c -> c != ' ' } == indent }
        // The recorded index counts from 1.
        val position = recorded.index - 1
        if (position !in commands.indices) {
            return Result.failure(IllegalStateException("The flow has no step ${recorded.index}: run the check again."))
        }
        val block = stepLines(" ".repeat(indent))
        // After the recorded command's last non-blank line.
        var end = commands.getOrNull(position + 1) ?: lines.size
        // Trailing blank lines are stepped over, so the step sits under the command's text. For
        // example, with the command at 5, text at 6, a blank 7 and the next command at 8, the step
        // goes in at 7.
        while (end > commands[position] + 1 && lines[end - 1].isBlank()) end--
        val next = commands.getOrNull(position + 1)
        // Only the lines at the next command are compared, with trailing spaces trimmed as
        // stepLines trims them.
        if (next != null && lines.drop(next).take(block.size).map { it.trimEnd() } == block) {
            return Result.failure(IllegalStateException("The suggested step is already in the flow."))
        }
        return Result.success((lines.take(end) + block + lines.drop(end)).joinToString(separator))
    }

    /** [command] as list-item lines, each prefixed with [indent]. */
    private fun stepLines(indent: String): List<String> {
        val text = command.trimIndent().trim().lines()
        // A bare command gets "- ", and its further lines get two spaces to sit under it; "tapOn:
        // x" becomes "- tapOn: x".
        val item = if (text.first().startsWith("-")) text else listOf("- " + text.first()) + text.drop(1).map { "  $it" }
        return item.map { (indent + it).trimEnd() }
    }
}
