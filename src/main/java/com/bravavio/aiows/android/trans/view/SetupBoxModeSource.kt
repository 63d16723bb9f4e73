package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.PlayerMeetingSource

/**
 * Resolves the cloud meeting source for a Box card: a Room draft that the current account still
 * owns, that is released for cloud processing, has not deleted its cloud card and holds a cloud
 * card id. A row id is exact when present; otherwise the non-blank device file key is used.
 */
private suspend fun CardFileInfoEntity.setupBoxModeSource(
    dao: CardFileInfoEntityDao,
    owner: AccountEpochToken,
): PlayerMeetingSource? {
    val cloudBacked =
        (if (id > 0L) {
            dao.queryById(id)
        } else {
            deviceFileKey?.takeIf { it.isNotBlank() }?.let { dao.queryByDeviceFileKey(it) }
        })?.takeIf { row ->
            row.ownerFingerprint == owner.ownerFingerprint &&
                row.permitsCloudProcessing &&
                row.cloudPipelineReleased &&
                !row.hasDeletedCloudCard &&
                row.status in setOf(10, 11) &&
                // When the card names a device file key, the row must be that same device draft,
                // not merely another draft in the account.
                (deviceFileKey == null || row.deviceFileKey == deviceFileKey)
        } ?: return null
    // A qualifying row without a non-blank cloud card id still yields no source.
    val cardId = cloudBacked.cardId?.takeIf { it.isNotBlank() } ?: return null
    return PlayerMeetingSource(
        identity = "box:${cloudBacked.id}:${cloudBacked.deviceFileKey}:${cloudBacked.audioFilePath}",
        cardId = cardId,
        ownerFingerprint = owner.ownerFingerprint,
        deviceFileKey = cloudBacked.deviceFileKey,
        objectKey = cloudBacked.objectKey,
    )
}
