package app.coverage

import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Reads and writes the project's config file, a JSON object of string entries. */
object ConfigIo {

    private val serializer = MapSerializer(String.serializer(), String.serializer())
    private val json = Json { prettyPrint = true }

    /** The project config file as a document of entries keyed by id. */
    data class ConfigFile(val values: Map<String, String> = emptyMap()) {
        /** A copy with the entry [id] added or replaced. */
        fun set(id: String, value: String): ConfigFile = copy(values = values + (id to value))
    }

    /** Loads [file]; a missing or empty file gives an empty document. Malformed content throws. */
    fun load(file: File): ConfigFile {
        // A directory, or a path that does not exist, reads as empty.
        if (!file.isFile) return ConfigFile()
        val text = file.readText()
        // Blank content is not valid JSON, so it is read as an empty document.
        if (text.isBlank()) return ConfigFile()
        // JSON that is not an object of string values throws a SerializationException.
        return ConfigFile(json.decodeFromString(serializer, text))
    }

    /** Writes [config] to [file], creating its parent directories. */
    fun save(file: File, config: ConfigFile) {
        // Using absoluteFile gives a bare relative name a parent directory to create.
        file.absoluteFile.parentFile?.mkdirs()
        // The whole file is rewritten with just the entries in [config].
        file.writeText(json.encodeToString(serializer, config.values))
    }
}
