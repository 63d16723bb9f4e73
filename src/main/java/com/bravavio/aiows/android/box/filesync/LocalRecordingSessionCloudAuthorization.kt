/*
 * Publishes a local recording selection to the cloud only after every injected check passes,
 * running them in a fixed order and stopping at the first failure. Consent and manifest are
 * checked again after the suspending verifications, so a change during them cancels publishing.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal class LocalRecordingSessionCloudAuthorization(
    private val isCurrentAndConsented: () -> Boolean,
    private val sameManifest: () -> Boolean,
    private val verifyCompleteCopy: suspend (CardFileInfoEntity) -> Boolean,
    private val publishIfCurrent: (LocalRecordingCloudSelection) -> Int,
    private val schedule: () -> Unit,
    private val verifyExcludedNoAudio: suspend (LocalRecordingCloudSelection) -> Boolean = {
        it.noAudioProofIds.isEmpty()
    },
) {
    suspend fun authorize(selection: LocalRecordingCloudSelection): Boolean {
        if (!isCurrentAndConsented() || !sameManifest()) return false
        // Verified cloud state is required only when some row has a cloud processing audit;
        // otherwise the flag is ignored.
        if (selection.localRows.any { it.hasCloudProcessingAudit() }) {
            if (!selection.cloudStateVerified) return false
        }
        if (selection.localRows.any { !verifyCompleteCopy(it) }) return false
        if (!verifyExcludedNoAudio(selection)) return false
        // State may have changed while verifying; check again before publishing.
        if (!isCurrentAndConsented() || !sameManifest()) return false
        // A count of zero or less means nothing was published, so schedule is skipped and
        // authorization fails.
        if (publishIfCurrent(selection) <= 0) return false
        schedule()
        return true
    }
}
