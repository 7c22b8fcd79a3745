/*
 * Reads and writes the ignore config through a file fetched on each call; without a file, reads
 * give the default config and saves return false.
 */
package app.coverage

import java.io.File

class ProjectCoverageStore(
    private val fileProvider: () -> File?
) {
    fun readIgnoreList(): Config {
        val file = fileProvider()
        return file?.let { RunConfig.from(ConfigIo.load(it)) } ?: Config.default()
    }

    fun saveIgnoreEntry(id: String, value: String): Boolean {
        val file = fileProvider() ?: return false
        val configFile = ConfigIo.load(file)
        ConfigIo.save(file, configFile.set(id, value))
        return true
    }
}
