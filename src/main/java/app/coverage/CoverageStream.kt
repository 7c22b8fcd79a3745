package app.coverage

/** The coverage-recording session opened for a run; the host implements it and [close] ends it. */
interface CoverageStream : java.io.Closeable {
    /**
     * Ends the recording session; as a Closeable it can be used with `use`.
     */
    override fun close()
}
