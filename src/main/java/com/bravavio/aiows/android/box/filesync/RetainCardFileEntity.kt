/*
 * Marks a card file row as deleted along with its session card and records the remote card ID and
 * object key, but only after the account epoch token and the owner fingerprint check out.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

suspend fun HeraLedgerDatabase.retainCardFileEntity(
    gate: AccountEpochGate,
    token: AccountEpochToken,
    latest: CardFileInfoEntity,
    owner: String,
    remote: DeviceFileRemoteState,
): CardFileInfoEntity {
    check(gate.isTokenValid(token))
    val automaticDao = cardFileInfoEntityDao()
    val current = requireNotNull(automaticDao.queryByDeviceFileKey(requireNotNull(latest.deviceFileKey)))
    check(current.ownerFingerprint == owner)
    // The update applies only if the stored row still equals the caller's copy; otherwise the
    // stored row is returned untouched.
    if (current == latest) {
        current.cardId = requireNotNull(remote.cardId)
        current.objectKey = remote.objectKey ?: current.objectKey
        current.status = 10
        current.failureReason = "SESSION_CARD_DELETED"
        cardFileInfoEntityDao().update(current)
    }
    return current
}
