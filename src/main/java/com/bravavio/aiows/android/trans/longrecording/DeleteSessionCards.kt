/*
 * Marks the stored card records of one long-recording review entry as deleted, one device file key
 * at a time, after first running the requireCurrent check for the epoch.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.Mr20ExplicitReimports
import com.bravavio.aiows.android.db.HeraLedgerDatabase

import kotlin.jvm.internal.Ref

private suspend fun deleteSessionCards(
    context: Context,
    epoch: AccountEpochToken,
    entry: Ref.ObjectRef<LongRecordingReviewEntry>,
    database: HeraLedgerDatabase,
    nonce: String,
) {
    LongRecordingReviews.requireCurrent(context, epoch)
    entry.element.deviceFileKeys.forEach { deviceFileKey ->
        val card = database.cardFileInfoEntityDao().queryByDeviceFileKey(deviceFileKey)
        // A card is changed only when it exists, its owner fingerprint equals the entry owner, and
        // ownsCurrentIntent returns true for that owner, key and nonce; any key failing a test is
        // skipped.
        if (card != null && card.ownerFingerprint == entry.element.owner &&
            Mr20ExplicitReimports.ownsCurrentIntent(context, entry.element.owner, deviceFileKey, nonce)) {
            card.status = 10
            card.failureReason = "SESSION_CARD_DELETED"
            database.cardFileInfoEntityDao().update(card)
        }
    }
}
