package app.coverage

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.SecretRedaction
import kotlin.ranges.coerceAtLeast

/**
 * Личность кейса — единый формат для покрытия и для прогона.
 *
 * @property id внутренний идентификатор кейса (ключ реестра).
 * @property name отображаемое имя кейса.
 * @property externalKey внешний идентификатор теста или `null`.
 * @property moduleName модуль кейса или `null`.
 */
data class CaseSubject(
    val id: String,
    val name: String,
    val externalKey: String?,
    val moduleName: String?,
) {
    /**
     * Строит [CaseOutcome] этого кейса с заданным [status], таймингом и попыткой.
     * Текст ошибки сохраняется (с маскировкой секретов) только для FAILED/ABORTED.
     */
    fun toOutcome(
        status: CaseStatus,
        startedAt: Long,
        durationMs: Long,
        attempt: Int = 1,
        error: String? = null,
        reason: String? = null,
        resultPlatform: DevicePlatform? = null,
    ): CaseOutcome = CaseOutcome(
        subjectId = id,
        subjectName = name,
        externalKey = externalKey,
        module = moduleName,
        status = status,
        startedAt = startedAt,
        durationMs = durationMs.coerceAtLeast(0L),
        attempt = attempt,
        error = if (status == CaseStatus.FAILED || status == CaseStatus.ABORTED) {
            // Error text is kept only for FAILED and ABORTED, and redaction runs only on non-null
            // text.
            error?.let(SecretRedaction::redact)
        } else {
            // An error passed with any other status is dropped.
            null
        },
        reason = reason,
        resultPlatform = resultPlatform,
    )
}
