/*
 * Fetches remote states for one device's file rows by converting each row to a DeviceFile. It then
 * calls DeviceFileRemoteStatusRepository.fetchStatuses with requireComplete set and the account
 * token.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal class RefreshCloudChoiceStates(
    private val mac: String,
    private val rows: List<CardFileInfoEntity>,
    private val token: AccountEpochToken,
) {
    suspend operator fun invoke(): Map<String, DeviceFileRemoteState> =
        DeviceFileRemoteStatusRepository.fetchStatuses(
            mac,
            rows.map {
                // Every row needs a deviceDir; a null one throws IllegalArgumentException before
                // any fetch.
                DeviceFileSyncManager.DeviceFile(requireNotNull(it.deviceDir), it.fileName, it.duration)
            },
            requireComplete = true,
            accountEpoch = token,
        )
}
