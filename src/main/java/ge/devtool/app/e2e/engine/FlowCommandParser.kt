package ge.devtool.app.e2e.engine

/**
 * Line-based parser of Maestro-style flow YAML: an optional header of `key: value` lines
 * (e.g. `appId: x`) ended by `---`, then the list of commands, one top-level `- ` item each:
 * `- command`, `- command: argument`, or `- command:` followed by indented `key: value` entries.
 * Lines nested deeper than an entry are kept as that entry's raw text.
 *
 * A malformed item throws [FlowParseException]; with [lenient] it is skipped instead.
 */
class FlowCommandParser(private val lenient: Boolean = false) {

    /** One command of a flow: `- name: argument`, or `- name:` with [params]. */
    data class FlowCommand(
        val name: String,
        val argument: String? = null,
        val params: Map<String, String> = emptyMap(),
        val line: Int,
    )

    /** A malformed line of flow [flowName], 1-based [line]. */
    class FlowParseException(val flowName: String, val line: Int, reason: String) :
        IllegalArgumentException("$flowName:$line: $reason")

    private class Line(val number: Int, val indent: Int, val text: String)

    /** The commands of [input]'s flow, in order. */
    fun parse(input: E2eFlowInput): List<FlowCommand> {
        /**
         * Line numbers are 1-based and counted before blank and comment lines are dropped, so
         * errors point at the source line.
         */
        val lines = input.source.lines().mapIndexedNotNull { index, raw -> toLine(index + 1, raw) }
        /**
         * Only an unindented `---` ends the header; without one, the whole source is the body.
         */
        val separator = lines.indexOfFirst { it.indent == 0 && it.text == "---" }
        if (separator >= 0) checkHeader(input, lines.subList(0, separator))
        val body = if (separator >= 0) lines.subList(separator + 1, lines.size) else lines
        if (body.isEmpty()) return emptyList()

        /**
         * The first body line's indent is the item column. A line back at or left of it starts a
         * new item, and a line left of it then fails the item check.
         */
        val itemIndent = body.first().indent
        val commands = mutableListOf<FlowCommand>()
        var index = 0
        while (index < body.size) {
            var end = index + 1
            while (end < body.size && body[end].indent > itemIndent) end++
            val item = body.subList(index, end)
            index = end
            try {
                commands += parseItem(input, itemIndent, item)
            } catch (e: FlowParseException) {
                // In lenient mode the whole item, nested lines included, is dropped and parsing
                // goes on with the next item.
                if (!lenient) throw e
            }
        }
        return commands
    }

    private fun checkHeader(input: E2eFlowInput, header: List<Line>) {
        // Indented header lines are nested values, so only unindented ones must be `key: value`.
        header.filter { it.indent == 0 }.forEach { line ->
            if (splitKey(line.text) == null) {
                if (!lenient) throw FlowParseException(input.name, line.number, "header line is not `key: value`: ${line.text}")
            }
        }
    }

    private fun parseItem(input: E2eFlowInput, itemIndent: Int, item: List<Line>): FlowCommand {
        val first = item.first()
        // An item is `-` alone or `- ` followed by text; `-x` is rejected.
        if (first.indent != itemIndent || !(first.text == "-" || first.text.startsWith("- "))) {
            fail(input, first, "expected a `- command` item: ${first.text}")
        }
        val content = first.text.removePrefix("-").trim()
        if (content.isEmpty()) fail(input, first, "command item has no command")
        // `tapOn: Login` gives ("tapOn", "Login"); `launchApp` gives ("launchApp", null).
        val (name, argument) = splitKey(content) ?: (content to null)
        if (!isName(name)) fail(input, first, "not a command name: $name")
        val nested = item.drop(1)
        // Nested entries are allowed only after `- name:` with nothing after the colon; `- name`
        // with no colon can't take them either.
        if (nested.isNotEmpty() && (argument != null || splitKey(content) == null)) {
            fail(input, nested.first(), "command `$name` has both an argument and nested entries")
        }
        return FlowCommand(name, argument, parseParams(input, nested), first.number)
    }

    // First-level `key: value` entries; deeper lines become the raw text of the entry above them.
    private fun parseParams(input: E2eFlowInput, nested: List<Line>): Map<String, String> {
        if (nested.isEmpty()) return emptyMap()
        val entryIndent = nested.first().indent
        val params = linkedMapOf<String, String>()
        var key: String? = null
        val raw = mutableListOf<Line>()
        fun flush() {
            val current = key ?: return
            if (raw.isNotEmpty()) {
                // Raw text is re-indented from its shallowest line: lines at indent 6 and 8 become
                // "a\n  b".
                val base = raw.minOf { it.indent }
                params[current] = raw.joinToString("\n") { " ".repeat(it.indent - base) + it.text }
            }
            raw.clear()
        }
        for (line in nested) {
            when {
                // A `- ` line at the entry indent after a key is that key's list content, not a
                // new entry.
                line.indent == entryIndent && key != null && line.text.startsWith("- ") -> raw += line
                line.indent == entryIndent -> {
                    flush()
                    val (entryKey, value) = splitKey(line.text)
                        ?: fail(input, line, "expected a `key: value` entry: ${line.text}")
                    key = entryKey
                    // The inline value is stored first; flush() replaces it when deeper lines
                    // follow, e.g. `key:` plus nested lines.
                    params[entryKey] = value.orEmpty()
                }
                // A deeper line before any key has no entry to belong to and falls through to the
                // failure.
                line.indent > entryIndent && key != null -> raw += line
                else -> fail(input, line, "entry is indented less than the one before it: ${line.text}")
            }
        }
        flush()
        return params
    }

    // Splits `key: value` / `key:` at the first colon outside quotes that ends the key.
    private fun splitKey(text: String): Pair<String, String?>? {
        var quote: Char? = null
        var escaped = false
        for ((i, c) in text.withIndex()) {
            when {
                escaped -> escaped = false
                quote == '"' && c == '\\' -> escaped = true
                quote != null -> if (c == quote) quote = null
                opensQuote(text, i) -> quote = c
                c == ':' && (i == text.length - 1 || text[i + 1] == ' ') -> {
                    val key = unquote(text.substring(0, i).trim())
                    // An empty key, as in `: x`, means the text is not a `key: value` line.
                    if (key.isEmpty()) return null
                    val value = text.substring(i + 1).trim()
                    // `key:` with nothing after it gives a null value.
                    return key to value.takeIf { it.isNotEmpty() }?.let(::unquote)
                }
            }
        }
        return null
    }

    private fun isName(name: String): Boolean = name.isNotEmpty() && name.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }

    private fun fail(input: E2eFlowInput, line: Line, reason: String): Nothing =
        throw FlowParseException(input.name, line.number, reason)

    // Drops blank and comment lines and trailing comments; null when nothing is left.
    private fun toLine(number: Int, raw: String): Line? {
        val text = stripComment(raw).trimEnd()
        if (text.isBlank()) return null
        // A tab and a space each count as one column.
        val indent = text.length - text.trimStart(' ', '\t').length
        return Line(number, indent, text.substring(indent))
    }

    private fun stripComment(raw: String): String {
        var quote: Char? = null
        var escaped = false
        for ((i, c) in raw.withIndex()) {
            when {
                escaped -> escaped = false
                quote == '"' && c == '\\' -> escaped = true
                quote != null -> if (c == quote) quote = null
                opensQuote(raw, i) -> quote = c
                // `#` starts a comment only at the line start or after whitespace, outside quotes,
                // so `a#b` is kept.
                c == '#' && (i == 0 || raw[i - 1] == ' ' || raw[i - 1] == '\t') -> return raw.substring(0, i)
            }
        }
        return raw
    }

    // A quote opens a quoted scalar only at the start of a token, not inside a word (`it's`).
    private fun opensQuote(text: String, i: Int): Boolean =
        (text[i] == '"' || text[i] == '\'') && (i == 0 || text[i - 1] in " \t:[{,")

    private fun unquote(value: String): String = when {
        // Double quotes unescape `\"` and `\\`; single quotes turn `''` into `'`.
        value.length >= 2 && value.startsWith('"') && value.endsWith('"') ->
            value.substring(1, value.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        value.length >= 2 && value.startsWith('\'') && value.endsWith('\'') ->
            value.substring(1, value.length - 1).replace("''", "'")
        else -> value
    }
}
