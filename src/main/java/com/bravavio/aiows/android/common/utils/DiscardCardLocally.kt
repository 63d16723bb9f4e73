/*
 * Discards a card on this device for one account: long recording reviews are told the card was
 * discarded, then the local card is deleted.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.db.deleteCardLocally
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews

/**
 * The account is checked once, up front; neither step checks it again.
 */
internal suspend fun discardCardLocally(
    coordinator: DeviceDeletionCoordinator,
    account: DeviceDeletionAccount,
    appContext: Context,
    cardId: String,
) {
    // Skip when the coordinator has switched to another account meanwhile.
    if (coordinator.currentAccount() != account) return
    // The token is built from the same account that passed the check above.
    LongRecordingReviews.cardDiscarded(
        appContext,
        cardId,
        AccountEpochToken(account.generation, account.ownerFingerprint),
    )
    deleteCardLocally(appContext, cardId)
}
