/*
 * Turns a manual import's uploaded files into ledger rows tagged with the current account's owner
 * fingerprint, then upserts them together in one Room transaction. Each result pairs the source
 * file with what the DAO returns for its row. All rows are built before the transaction opens, so
 * a missing value throws before any write.
 */
package com.bravavio.aiows.android.box.filesync

import androidx.room.withTransaction
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/**
 * Persists every uploaded manual file into the ledger in one transaction,
 * checking that the import scope is still current before and after the writes.
 */
private suspend fun FileSyncCoordinator.persistUploadedManualFiles(
    submission: ManualImportSubmission,
): List<Pair<DeviceFileSyncManager.DeviceFile, CardFileInfoEntity>> {
    // The early return skips the epoch snapshot and the database.
    if (submission.uploadedFiles.isEmpty()) {
        return emptyList()
    }

    val gates = AccountEpochGates.get(context)
    val epoch = gates.snapshot()
    // The fingerprint becomes each row's userId; if it is null, requireNotNull throws
    // IllegalArgumentException.
    val ownerFingerprint = requireNotNull(epoch.ownerFingerprint)
    val rows = submission.uploadedFiles.map { file ->
        val key = SyncedDeviceFileStore.buildKey(
            macAddress = submission.scope.normalizedMac,
            dir = file.dir,
            fileName = file.fileName,
        )
        // Each row looks up its object key by the ledger key built above, and a missing or blank
        // key throws.
        file to CardFileInfoEntity(
            status = 3,
            name = file.fileName,
            key = key,
            macAddress = submission.scope.normalizedMac,
            dir = file.dir,
            recordingId = SyncedDeviceFileStore.recordingId(file.fileName),
            objectKey = requireNotNull(submission.objectKeys[key]?.takeIf { it.isNotBlank() }),
            deviceType = DeviceType.HERA_CLIP.apiValue,
            durationMinutes = file.duration,
            userId = ownerFingerprint,
        )
    }

    val database = HeraLedgerDatabase.getInstance(context)
    return database.withTransaction {
        check(isManualImportScopeCurrent(submission))
        val persisted = rows.map { (file, entity) ->
            file to database.cardFileInfoEntityDao().upsertImportedRecordingLedger(entity)
        }
        // The second check means a scope change during the writes throws and rolls back every
        // upserted row.
        check(isManualImportScopeCurrent(submission))
        persisted
    }
}
