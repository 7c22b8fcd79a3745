package app.coverage

/** A covered case: its name and external key. */
data class CaseEntry(
    val name: String,
    val externalKey: String?,
)
