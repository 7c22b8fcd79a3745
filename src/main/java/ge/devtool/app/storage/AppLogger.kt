package ge.devtool.app.storage

import java.io.PrintStream

/** The app log: one `LEVEL [tag] message` line per call on stderr, plus the stack trace for errors. */
object AppLogger {
    private val lock = Any()

    fun i(tag: String, message: String) = write("INFO", tag, message, null)

    fun w(tag: String, message: String) = write("WARN", tag, message, null)

    fun e(tag: String, message: String, throwable: Throwable? = null) = write("ERROR", tag, message, throwable)

    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        // stderr is read on each call, so output follows a System.setErr swap, as the tests make.
        val out: PrintStream = System.err
        // Keeps a message line and its stack trace together when threads log at once.
        synchronized(lock) {
            out.println("$level [$tag] $message")
            throwable?.printStackTrace(out)
        }
    }
}
