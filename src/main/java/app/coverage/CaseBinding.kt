package app.coverage

/** Сборщик сессии [target] вместе с подписью [label]. */
class CaseBinding(
    val target: SessionCollector,
    val label: String,
)
