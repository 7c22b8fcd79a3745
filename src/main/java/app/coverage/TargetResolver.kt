/*
 * Chooses the app id a unit should target and a text naming where that id came from. It first
 * searches the pipelines that list the unit, walking back through earlier steps until a command
 * yields an id. It then falls back to a non-blank active app id. If neither gives one, it returns
 * null.
 */
package app.coverage

import ge.devtool.app.model.DevicePlatform

object TargetResolver {

    data class Target(val appId: String, val source: String)

    fun resolve(
        unitKey: String,
        steps: List<StepSpec>,
        pipelines: List<Pipeline>,
        platform: DevicePlatform,
        activeAppId: String?,
    ): Target? {
        resolveFromScenarios(unitKey, steps, pipelines, platform)?.let { return it }

        if (!activeAppId.isNullOrBlank()) {
            return Target(activeAppId, "the active app profile")
        }

        return null
    }

    private fun resolveFromScenarios(
        unitKey: String,
        steps: List<StepSpec>,
        pipelines: List<Pipeline>,
        platform: DevicePlatform,
    ): Target? {
        // If two steps share an id, the later one's path wins.
        val stepsByKey = steps.associate { it.id to it.path }

        for (pipeline in pipelines) {
            val idx = pipeline.stepIds.indexOf(unitKey)
            // Pipelines without the unit are skipped. The first pipeline that yields an id wins,
            // in list order.
            if (idx < 0) continue
            // Walk back from the unit to the nearest step whose command yields an app id (steps first, then scenario steps).
            for (i in idx downTo 0) {
                val name = pipeline.stepIds[i]
                val cmd = stepsByKey[name]
                    ?: pipeline.scenarioSteps[name]?.path
                    ?: continue
                val appId = AppIdExtractor.extractAppId(cmd, platform)
                if (appId != null) return Target(appId, "scenario '${pipeline.name}'")
            }
        }
        return null
    }
}
