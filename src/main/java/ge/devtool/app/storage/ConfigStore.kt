package ge.devtool.app.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * A value of type [T] kept in the JSON file [file] under [dataDir].
 *
 * [load] reads it (a missing or unreadable file gives [default]); [save] writes it now and
 * [saveAsync] on a background writer. All writes of all stores run in order on one writer thread.
 */
class ConfigStore<T>(
    private val file: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    private val dataDir: File = AppPaths.dataDir,
) {
    /** The last value loaded or saved; [default] before the first one. */
    @Volatile
    var value: T = default
        private set

    private val target: File
        get() = File(dataDir, file)

    /**
     * Reads the file into [value] and returns it, after any queued write; [default] when the file is missing
     * or can't be read.
     */
    fun load(): T {
        // The read runs on the writer thread, so it sees the file after every saveAsync queued
        // before it.
        val loaded = writer.submit(Callable { read() }).get()
        value = loaded
        return loaded
    }

    /** Sets [value] and writes the file before returning. */
    fun save(value: T) {
        // The value is set before the write, so it stays set even when the write throws.
        this.value = value
        try {
            writer.submit { write(value) }.get()
        } catch (e: ExecutionException) {
            // Callers get the write's own exception rather than the ExecutionException wrapper.
            throw e.cause ?: e
        }
    }

    /** Sets [value] now and writes the file in the background, after any earlier write. */
    fun saveAsync(value: T) {
        this.value = value
        // A failed write is only logged. [value] keeps the new value while the file may still hold
        // the old one.
        writer.execute {
            try {
                write(value)
            } catch (e: Exception) {
                AppLogger.e(TAG, "couldn't write ${target.path}", e)
            }
        }
    }

    private fun read(): T {
        val source = target
        // A missing file gives the default silently; only an unreadable file is logged.
        if (!source.isFile) return default
        return try {
            json.decodeFromString(serializer, source.readText())
        } catch (e: Exception) {
            AppLogger.w(TAG, "couldn't read ${source.path}, using the default: ${e.message}")
            default
        }
    }

    private fun write(value: T) {
        val destination = target
        destination.absoluteFile.parentFile?.mkdirs()
        // The temp file sits beside the target and replaces it only after it is fully written, so
        // a failing writeText leaves the old file as it was.
        val temp = File(destination.absoluteFile.parentFile, destination.name + ".tmp")
        temp.writeText(json.encodeToString(serializer, value))
        Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private companion object {
        const val TAG = "ConfigStore"

        val json = Json {
            prettyPrint = true
            encodeDefaults = true
            // Unknown keys are ignored, so files carrying fields no longer in T still load;
            // encodeDefaults writes every field.
            ignoreUnknownKeys = true
        }

        /**
         * One thread for all stores keeps all writes in order. Daemon, so a pending write doesn't
         * keep the JVM alive past the hook.
         */
        val writer: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, "config-store-writer").apply { isDaemon = true }
        }.also {
            // The writes still queued when the program exits are finished first.
            Runtime.getRuntime().addShutdownHook(Thread { it.shutdown(); it.awaitTermination(10, TimeUnit.SECONDS) })
        }
    }
}
