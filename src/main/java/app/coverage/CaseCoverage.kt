package app.coverage

/**
 * Покрытие проверки: листья развёрнутой цепочки в порядке обхода.
 *
 * @property cases кейсы покрытия: имя кейса и его external-key.
 */
data class CaseCoverage(
    val cases: List<CaseEntry>,
)
