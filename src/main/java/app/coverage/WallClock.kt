package app.coverage

/** The wall clock, in epoch milliseconds. */
internal object WallClock : () -> Long {
    /**
     * System time in epoch ms. It can move backwards when the system clock is set.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
