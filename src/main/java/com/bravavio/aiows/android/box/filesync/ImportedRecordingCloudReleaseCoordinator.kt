/*
 * Asks the store to release one imported recording's ledger row under the current owner
 * fingerprint and AI consent, and returns any non-Ready result unchanged. The shared pipeline, or
 * a caller-supplied override, is launched only when this call did the release, and recovery is
 * scheduled on every Ready path.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException

class ImportedRecordingCloudReleaseCoordinator(
    private val store: ImportedRecordingCloudReleaseStore,
    private val currentOwnerFingerprint: () -> String?,
    private val aiConsentAccepted: () -> Boolean,
    private val launchSharedPipeline: suspend (ImportedRecording) -> Unit,
    private val scheduleRecovery: () -> Unit,
) {
    suspend fun release(
        recording: ImportedRecording,
        launchOverride: (suspend (ImportedRecording) -> Unit)? = null,
    ): ImportedRecordingCloudReleaseResult {
        val result = store.release(
            deviceFileKey = recording.deviceFileKey(),
            expectedSourceType = recording.sourceDevice.type,
            currentOwnerFingerprint = currentOwnerFingerprint(),
            aiConsentAccepted = aiConsentAccepted(),
        )
        if (result !is ImportedRecordingCloudReleaseResult.Ready) return result

        // A Ready row not released by this call is not launched again here; only recovery is
        // scheduled.
        if (!result.releasedNow) {
            scheduleRecovery()
            return result
        }

        try {
            (launchOverride ?: launchSharedPipeline)(recording)
        } catch (error: CancellationException) {
            scheduleRecovery()
            throw error
        } catch (_: Exception) {
            // Launch failures are not propagated; recovery is scheduled below.
        } catch (error: Throwable) {
            scheduleRecovery()
            throw error
        }
        scheduleRecovery()
        return result
    }
}
