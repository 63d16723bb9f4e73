/*
 * Adapts CardFileInfoEntityDao to ImportedRecordingCloudReleasePersistence by forwarding each
 * call, with its arguments unchanged, to a single DAO query.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal class RoomImportedRecordingCloudReleasePersistence(
    private val dao: CardFileInfoEntityDao
) : ImportedRecordingCloudReleasePersistence {
    override suspend fun findByDeviceFileKey(deviceFileKey: String): CardFileInfoEntity? =
        dao.queryByDeviceFileKey(deviceFileKey)

    override suspend fun findRequested(sourceDeviceType: Int, ownerFingerprint: String): List<CardFileInfoEntity> =
        dao.queryRequestedCloudReleases(sourceDeviceType, ownerFingerprint)

    /**
     * The Int is returned exactly as the DAO gives it, with no check here; its meaning comes from
     * releaseImportedRecordingToCloud.
     */
    override suspend fun release(deviceFileKey: String, sourceDeviceType: Int, ownerFingerprint: String): Int =
        dao.releaseImportedRecordingToCloud(deviceFileKey, sourceDeviceType, ownerFingerprint)
}
