package app.coverage

/** Something a run can target: a [Pipeline] or a [ChainEntry]. */
sealed interface RunTarget
