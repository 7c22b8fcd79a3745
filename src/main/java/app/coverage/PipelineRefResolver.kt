package app.coverage

/** Resolves a chain slot reference to the [Pipeline] it runs, through [AccessibilityScanner2.findChain]. */
internal class PipelineRefResolver(private val scanner: AccessibilityScanner2) : (String) -> Pipeline? {
    override fun invoke(ref: String): Pipeline? = scanner.findChain(ref)
}
