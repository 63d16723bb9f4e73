/*
 * Remembers one card by passing its id to rememberCardSources as a one-element list, with the
 * given account.
 */
package com.bravavio.aiows.android.common.utils

import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator

internal suspend fun DeviceDeletionCoordinator.rememberCard(
    cardId: String,
    account: DeviceDeletionAccount,
) {
    rememberCardSources(listOf(cardId), account)
}
