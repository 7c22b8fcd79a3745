package app.coverage

/** The wall clock, in epoch milliseconds. */
internal object BbbClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
