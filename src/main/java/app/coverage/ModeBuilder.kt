package app.coverage

/** Builds the app id that a restarted or editor run launches. */
object ModeBuilder {
    /**
     * The app id that run [attempt] of [flow] launches: the flow's own id, or "" when it names none, which
     * [AppIdExtractor.withAppId] reads as "leave the flow as it is".
     */
    fun build(flow: String, attempt: Int): String = AppIdExtractor.extractAppId(flow) ?: ""
}
