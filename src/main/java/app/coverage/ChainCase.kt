package app.coverage

/**
 * Один лист развёрнутой проверки с путём вхождения в дерево (`3/1/2`).
 *
 * @property path путь вхождения в дереве покрытия.
 * @property ref ссылка развёрнутого листа.
 */
data class ChainCase(
    val path: String,
    val ref: String,
)
