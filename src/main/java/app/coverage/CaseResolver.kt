package app.coverage

/** Резолвит ссылки и записи реестра в [CaseSubject]. */
internal class CaseResolver(private val source: DeviceSource) {
    /**
     * Резолвит [Pipeline] после разворота ссылки: `flow::`-ссылка берёт данные
     * своего шага, элемент цепочки — из своей записи, остальное — из самого [pipeline].
     */
    fun resolveRef(pipeline: Pipeline): CaseSubject {
        // removePrefix returns the id unchanged when the prefix is absent, so the first branch
        // runs only for "flow::" ids, e.g. "flow::login" gives "login".
        val stepId = pipeline.id.removePrefix("flow::")
        return when {
            // This is checked before the element test, so a "flow::" id is never read as a chain
            // element. An unknown step keeps the stripped id but takes the pipeline's name.
            stepId != pipeline.id ->
                source.flows.value.firstOrNull { it.id == stepId }?.let { fromRecord(it) }
                    ?: CaseSubject(stepId, pipeline.name, null, null)
            ChainRefs.isElement(pipeline.id) -> {
                // The module comes from the element's own entry under its id. A missing entry
                // gives a null key, and moduleName is always null here.
                val entry = pipeline.scenarioSteps[pipeline.id]
                CaseSubject(
                    id = pipeline.id,
                    name = pipeline.name,
                    externalKey = normalizeModule(entry?.module),
                    moduleName = null,
                )
            }
            else -> CaseSubject(
                id = pipeline.id,
                name = pipeline.name,
                externalKey = normalizeModule(pipeline.module),
                moduleName = findExternalKey(pipeline.externalKey),
            )
        }
    }

    /**
     * Резолвит ключ ссылки ([ChainCase.ref]) через [lookupRef]. Ключ, не
     * разрешившийся в реестре, становится кейсом с этим ключом вместо имени.
     */
    fun resolveKey(key: String): CaseSubject =
        lookupRef(key)?.let { resolveRef(it) } ?: CaseSubject(key, key, null, null)

    /** Резолвит запись шага реестра в [CaseSubject]. */
    fun fromRecord(step: StepSpec): CaseSubject =
        CaseSubject(
            id = step.id,
            name = step.title,
            externalKey = normalizeModule(step.module),
            moduleName = findExternalKey(step.externalKey),
        )

    /**
     * Находит запись по ссылке через [ChainResolver.resolve]; элементы цепочек
     * ищутся через [findEntry]. `null`, если ничего не найдено.
     */
    fun lookupRef(ref: String): Pipeline? =
        ChainResolver.resolve(ref, source.flows.value, source.pipelines.value) { id -> findEntry(id) }

    /** Значение записи справочника с ключом [key]; `null`, если ключа нет или запись не найдена. */
    private fun findExternalKey(key: String?): String? {
        // A null key returns without scanning the list. On duplicate keys the first match wins.
        val field = key ?: return null
        return source.externalKeys.value.firstOrNull { it.key == field }?.value
    }

    /** Разбирает [raw] через [ModuleName.parse] и обрезает пробелы; пустой результат — `null`. */
    private fun normalizeModule(raw: String?): String? =
        raw?.let { ModuleName.parse(it).text?.trim()?.takeIf { text -> text.isNotEmpty() } }

    /** Ищет [StepSpec]-элемент по ссылке в сохранённых цепочках. */
    private fun findEntry(ref: String): StepSpec? =
        source.chains.value.firstOrNull { it.stepRefs.contains(ref) }?.scenarioSteps?.get(ref)
}
