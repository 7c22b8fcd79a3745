package app.coverage

internal object BctClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
