/*
 * Releases an imported recording to the cloud pipeline in three steps: read the row, ask
 * ImportedRecordingCloudReleaseGate for a blocking reason, then write the release and reread the
 * row to confirm it is eligible for the current owner. releaseRequestedForOwner runs this path for
 * each requested MR20 row.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.File

class ImportedRecordingCloudReleaseStore(
    private val persistence: ImportedRecordingCloudReleasePersistence,
    private val localAudioExists: (String) -> Boolean = { filePath -> File(filePath).isFile }
) {
    // Wraps the DAO in RoomImportedRecordingCloudReleasePersistence and keeps the same file check
    // for local audio.
    constructor(
        dao: CardFileInfoEntityDao,
        localAudioExists: (String) -> Boolean = { filePath -> File(filePath).isFile }
    ) : this(
        RoomImportedRecordingCloudReleasePersistence(dao),
        localAudioExists
    )

    suspend fun release(
        deviceFileKey: String,
        expectedSourceType: DeviceType,
        currentOwnerFingerprint: String?,
        aiConsentAccepted: Boolean
    ): ImportedRecordingCloudReleaseResult {
        val row = persistence.findByDeviceFileKey(deviceFileKey)
        ImportedRecordingCloudReleaseGate.blockingReason(
            row = row,
            expectedSourceType = expectedSourceType,
            currentOwnerFingerprint = currentOwnerFingerprint,
            aiConsentAccepted = aiConsentAccepted,
            localAudioExists = localAudioExists
        )?.let { reason ->
            return ImportedRecordingCloudReleaseResult.Blocked(reason)
        }

        // Reached only after the gate returns null. requireNotNull throws IllegalArgumentException
        // if the fingerprint or the source type's apiValue is null.
        val updatedRows = persistence.release(
            deviceFileKey = deviceFileKey,
            ownerFingerprint = requireNotNull(currentOwnerFingerprint),
            sourceDeviceType = requireNotNull(expectedSourceType.apiValue)
        )
        // Rereads the row so the result shows what is stored after the write. A repeat call that
        // updates 0 rows can still return Ready, with releasedNow false.
        val storedRow = persistence.findByDeviceFileKey(deviceFileKey)
        return if (storedRow?.isCloudPipelineEligibleForOwner(currentOwnerFingerprint) == true) {
            ImportedRecordingCloudReleaseResult.Ready(
                row = storedRow,
                releasedNow = updatedRows > 0
            )
        } else {
            // A missing row and an ineligible row are both reported as OWNER_MISMATCH.
            ImportedRecordingCloudReleaseResult.Blocked(
                ImportedRecordingCloudReleaseBlockReason.OWNER_MISMATCH
            )
        }
    }

    suspend fun releaseRequestedForOwner(
        currentOwnerFingerprint: String?,
        aiConsentAccepted: Boolean
    ): List<CardFileInfoEntity> {
        if (!aiConsentAccepted) {
            return emptyList()
        }
        // A null or blank fingerprint returns an empty list without any read.
        val ownerFingerprint = currentOwnerFingerprint?.takeIf(String::isNotBlank)
            ?: return emptyList()
        val sourceTypeCode = requireNotNull(DeviceType.MR20.apiValue)
        return persistence.findRequested(sourceTypeCode, ownerFingerprint)
            .mapNotNull { row ->
                val deviceFileKey = row.deviceFileKey ?: return@mapNotNull null
                val result = release(
                    deviceFileKey = deviceFileKey,
                    expectedSourceType = DeviceType.MR20,
                    currentOwnerFingerprint = ownerFingerprint,
                    aiConsentAccepted = true
                )
                when (result) {
                    is ImportedRecordingCloudReleaseResult.Ready -> result.row
                    is ImportedRecordingCloudReleaseResult.Blocked -> null
                }
            }
    }
}
