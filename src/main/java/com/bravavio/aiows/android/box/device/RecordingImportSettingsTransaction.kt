/*
 * Runs a recording import settings save as a fixed series of injected steps. It suspends
 * admission, prepares, and writes processing, retention and trigger. It then resumes admission
 * with the token from the suspend step.
 */
package com.bravavio.aiows.android.box.device

import java.util.UUID

internal class RecordingImportSettingsTransaction(
    private val suspendAdmission: () -> java.util.UUID?,
    private val prepareAdmission: () -> Boolean,
    private val saveProcessing: (Boolean) -> Boolean,
    private val saveRetention: (Boolean) -> Boolean,
    private val saveTrigger: (Boolean) -> Boolean,
    private val resumeAdmission: (java.util.UUID) -> Boolean,
) {
    fun save(choices: RecordingImportChoices): Boolean {
        // A null token means admission could not be suspended, so nothing is written.
        val admission = suspendAdmission() ?: return false
        // Each step runs only if the previous one succeeded; admission is resumed last.
        return prepareAdmission() &&
            saveProcessing(choices.localOnly) &&
            saveRetention(choices.deleteAfterImport) &&
            saveTrigger(choices.automatic) &&
            resumeAdmission(admission)
    }
}
