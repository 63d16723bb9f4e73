/*
 * Builds one CardFileInfoEntity from the downloaded file and its box identity, then upserts it
 * into the ledger database. The only branch is which DAO upsert runs, chosen by whether a
 * committing device id was supplied.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import java.io.File

/**
 * 写入 ledger：有 `committingHeraDeviceId` 时写导入录音 ledger，否则写盒子文件 ledger。
 */
suspend fun writeLedgerEntry(
    committingHeraDeviceId: String?,
    file: DeviceFileSyncManager.DeviceFile,
    boxIdentity: BoxFileIdentity,
    outputFile: File,
    committingIdentity: ImportTaskIdentity?,
    localTitle: String?,
    manager: DeviceFileSyncManager
) {
    // sourceDeviceType is null when there is no committing identity, and createdAt is the time of
    // writing, not of recording.
    val entity = CardFileInfoEntity(
        sourceDeviceType = committingIdentity?.deviceType?.apiValue,
        fileName = file.fileName,
        deviceFileKey = boxIdentity.deviceFileKey,
        deviceMac = boxIdentity.deviceMac,
        deviceDir = boxIdentity.deviceDir,
        recordingId = boxIdentity.recordingId,
        duration = file.duration,
        createdAt = System.currentTimeMillis(),
        audioFilePath = outputFile.absolutePath,
        title = localTitle,
    )
    val database = HeraLedgerDatabase.getInstance(manager.context.applicationContext)
    val dao = database.cardFileInfoEntityDao()
    // The id's value is never stored in the entity; only whether it is present matters.
    if (committingHeraDeviceId != null) {
        dao.upsertImportedRecordingLedger(entity)
    } else {
        dao.upsertBoxFileLedger(entity)
    }
}
