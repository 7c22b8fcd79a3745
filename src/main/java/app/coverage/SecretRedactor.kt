package app.coverage

import ge.devtool.app.storage.SecretRedaction

/**
 * Masks secrets in step output and run messages before they are stored. Delegates to the
 * [SecretRedaction] masking core and returns the input unchanged when nothing was masked.
 */
object SecretRedactor {
    fun redactStep(state: EntryState): EntryState =
        if (state.message.isEmpty()) state else state.copy(message = SecretRedaction.redact(state.message))

    fun redactRun(run: DeviceSnapshot): DeviceSnapshot {
        val message = SecretRedaction.redact(run.message)
        val steps = run.entries.mapValues { redactStep(it.value) }
        // When nothing was masked the original instance is returned, avoiding a copy.
        return if (message == run.message && steps == run.entries) run else run.copy(entries = steps, message = message)
    }
}
