/*
 * Storage operations for the cloud release flow over ledger rows: look up a row by device file
 * key, release one for a source type and owner returning an Int, and list requested rows.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

interface ImportedRecordingCloudReleasePersistence {
    suspend fun findByDeviceFileKey(deviceFileKey: String): CardFileInfoEntity?

    suspend fun release(
        deviceFileKey: String,
        sourceDeviceType: Int,
        ownerFingerprint: String,
    ): Int

    suspend fun findRequested(
        sourceDeviceType: Int,
        ownerFingerprint: String,
    ): List<CardFileInfoEntity>
}
