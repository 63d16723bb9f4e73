/*
 * Asks the remote status repository about a single device file built from directory and the row's
 * name and duration, then returns the cardId stored under fileKey.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal suspend fun fetchCardIdForRow(
    mac: String,
    directory: String,
    row: CardFileInfoEntity,
    owner: AccountEpochToken,
    fileKey: String
): String? = DeviceFileRemoteStatusRepository.fetchStatuses(
    mac,
    listOf(DeviceFileSyncManager.DeviceFile(directory, row.fileName, row.duration)),
    true,
    owner
)[fileKey]?.cardId
