/*
 * Suspend block that hands the fix callback a unit id and a source rewrite built from one fix step
 * and its recorded step.
 */
package app.coverage

import kotlinx.coroutines.CoroutineScope

internal class ApplyFixStepBlock(
    private val fix: (String, (String) -> Result<String>) -> Result<Unit>,
    private val unit: FixSuggestion,
    private val recorded: CheckItem.RecordedStep,
    private val step: FixStep,
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * The rewrite's Result goes to fix, and fix's own Result is returned.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> =
        fix(unit.unitId) { source -> step.applyTo(source, recorded) }
}
