package app.coverage

import java.util.Locale

/**
 * Opens a profile for the flows of a run. The profile's variables, its app id as `APP_ID` and the pinned
 * language as `LANGUAGE` fill the `${NAME}` references of the flow text; references to other names stay for
 * the runner. A reference to a profile variable without a value is a credential error.
 */
object ConnectionOpener {
    /** The variable the pinned language fills. */
    const val LANGUAGE = "LANGUAGE"

    /** The connection argument that pins a language. */
    private const val LANGUAGE_ARG = "language"

    /**
     * A name must start with a letter or underscore, so text such as `${1X}` or `$NAME` is never
     * treated as a reference.
     */
    private val VARIABLE = Regex("""\$\{([A-Za-z_][A-Za-z0-9_]*)}""")

    /** The flow text [capture] (of the flow [stepId]) with [connection] and [config] applied. */
    fun open(capture: String?, connection: DeviceConnection?, config: ConnectionOptions, stepId: String?): Result<String> =
        runCatching {
            // Inside runCatching the null check becomes a failed Result rather than a throw; the
            // check in fill fails the same way.
            requireNotNull(capture) { "${stepId ?: "The flow"} has no text" }
            fill(capture, connection, config, stepId)
        }

    /** [steps] with [connection] and [options] applied to each. */
    fun open(steps: List<StepSpec>, connection: DeviceConnection?, options: ConnectionOptions): Result<List<StepSpec>> =
        runCatching { steps.map { it.copy(path = fill(it.path, connection, options, it.title)) } }

    /**
     * The context of a pipeline or chain: the language pinned by its [args] (else by the profile's `LANGUAGE`
     * variable), which must be a language tag and, when [flags] lists languages, one of them.
     */
    fun open(connection: DeviceConnection?, args: Map<String, String>, flags: Set<String>): Result<ConnectionOptions> =
        runCatching {
            // The args win over the profile. A blank value counts as no pin and returns empty
            // options before any check runs.
            val language = (args[LANGUAGE_ARG] ?: connection?.values?.get(LANGUAGE))?.trim()?.ifEmpty { null }
                ?: return@runCatching ConnectionOptions()
            // Locale.forLanguageTag gives an empty language for an ill-formed tag.
            require(Locale.forLanguageTag(language).language.isNotEmpty()) { "'$language' is not a language tag" }
            // An empty [flags] allows any well-formed tag.
            require(flags.isEmpty() || language in flags) { "'$language' is not one of ${flags.sorted().joinToString()}" }
            ConnectionOptions(language)
        }

    private fun fill(text: String, connection: DeviceConnection?, options: ConnectionOptions, name: String?): String {
        val values = buildMap {
            connection?.let { profile ->
                putAll(profile.values)
                // This is put after the profile variables, so the app id replaces a profile
                // variable named APP_ID; the pinned language likewise replaces LANGUAGE.
                profile.appId?.let { put("APP_ID", it) }
            }
            options.source()?.let { put(LANGUAGE, it) }
        }
        // Only names that have a blank value count as missing. Names with no entry at all stay for
        // the runner, and the sorted set lists each name once.
        val missing = VARIABLE.findAll(text).map { it.groupValues[1] }.filter { values[it]?.isBlank() == true }.toSortedSet()
        check(missing.isEmpty()) {
            "${name ?: "The flow"}: profile '${connection?.name.orEmpty()}' has no value for ${missing.joinToString()}"
        }
        // An unknown name is put back as its original `${NAME}` text.
        return VARIABLE.replace(text) { values[it.groupValues[1]] ?: it.value }
    }
}
