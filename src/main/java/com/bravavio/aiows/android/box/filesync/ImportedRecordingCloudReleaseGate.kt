/*
 * Returns why an imported recording's ledger row may not be released to the cloud, or null when
 * nothing blocks it. Checks run in a fixed order and the first failure wins: consent, owner
 * availability, row presence, release flags, source device, owner match, then local audio. For
 * example, a row with no consent and a mismatched owner reports AI_CONSENT_REQUIRED.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

object ImportedRecordingCloudReleaseGate {
    fun blockingReason(
        row: CardFileInfoEntity?,
        expectedSourceType: DeviceType,
        currentOwnerFingerprint: String?,
        aiConsentAccepted: Boolean,
        localAudioExists: (String) -> Boolean,
    ): ImportedRecordingCloudReleaseBlockReason? {
        if (!aiConsentAccepted) return ImportedRecordingCloudReleaseBlockReason.AI_CONSENT_REQUIRED
        // Checked before the row, so a null fingerprint can never equal a null stored owner at the
        // owner match check below.
        if (currentOwnerFingerprint.isNullOrBlank()) {
            return ImportedRecordingCloudReleaseBlockReason.OWNER_UNAVAILABLE
        }
        if (row == null) return ImportedRecordingCloudReleaseBlockReason.LEDGER_ROW_MISSING
        // Rows in status 12 additionally need automatic transcription approval.
        if (
            row.isIndividualImport() ||
            !row.permitsCloudProcessing ||
            !row.cloudReleaseRequested ||
            row.status == 12 && !row.automaticTranscriptionApproved
        ) {
            return ImportedRecordingCloudReleaseBlockReason.RELEASE_NOT_REQUESTED
        }
        // Both the row's stored type and the expected type must be MR20, so a matching non-MR20
        // source is still refused.
        if (row.sourceDeviceType != expectedSourceType.apiValue || expectedSourceType != DeviceType.MR20) {
            return ImportedRecordingCloudReleaseBlockReason.SOURCE_NOT_ALLOWED
        }
        if (row.ownerFingerprint != currentOwnerFingerprint) {
            return ImportedRecordingCloudReleaseBlockReason.OWNER_MISMATCH
        }
        // A null or blank path is reported the same way as a file that localAudioExists says is
        // absent.
        val localAudioPath = row.audioFilePath?.takeIf(String::isNotBlank)
            ?: return ImportedRecordingCloudReleaseBlockReason.LOCAL_AUDIO_MISSING
        if (!localAudioExists(localAudioPath)) {
            return ImportedRecordingCloudReleaseBlockReason.LOCAL_AUDIO_MISSING
        }
        return null
    }
}
