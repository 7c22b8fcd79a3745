package ge.devtool.app.storage

import java.io.File

/**
 * Where the app keeps its data. The data folder comes from one setting: the system property
 * [DATA_DIR_PROPERTY], else the environment variable [DATA_DIR_ENV], else [DEFAULT_DIR_NAME]
 * in the user's home. It is read on each access, so a run or a test can point it elsewhere.
 */
object AppPaths {
    const val DATA_DIR_PROPERTY = "app.coverage.dataDir"
    const val DATA_DIR_ENV = "APP_COVERAGE_DATA_DIR"
    const val DEFAULT_DIR_NAME = ".app-coverage"

    /** The app's data directory. It is not created here. */
    val dataDir: File
        get() {
            // A blank property falls through to the environment variable, and a blank variable to
            // the home default.
            val configured = System.getProperty(DATA_DIR_PROPERTY)?.takeIf { it.isNotBlank() }
                ?: System.getenv(DATA_DIR_ENV)?.takeIf { it.isNotBlank() }
            return if (configured != null) File(configured) else File(System.getProperty("user.home"), DEFAULT_DIR_NAME)
        }

    /** The directory of project [name] under [dataDir]. It is not created here. */
    fun projectDir(name: String): File = File(dataDir, safeFileName(name))

    /** [name] with every character that is unsafe in a file name replaced by `_`. */
    fun safeFileName(name: String): String {
        // `my app/1` becomes `my_app_1`.
        val safe = name.trim().replace(Regex("[^A-Za-z0-9._-]"), "_")
        // A name of only dots or nothing becomes underscores: `..` → `__`, `.` → `_`, and empty or
        // all-space → `_`. So the result never names the data folder or its parent.
        return if (safe.isEmpty() || safe.all { it == '.' }) safe.replace('.', '_').ifEmpty { "_" } else safe
    }
}
