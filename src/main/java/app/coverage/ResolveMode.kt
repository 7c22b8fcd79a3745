package app.coverage

/** How a regression item maps to cases: DIRECT is one case, GROUPED one case per run of each pipeline in it. */
internal enum class ResolveMode { DIRECT, GROUPED }
