/*
 * Inserts an upload task inside one Room transaction, returning false without inserting if the
 * enqueue epoch is no longer valid or the card has a recording-source rejection.
 */
package com.bravavio.aiows.android.upload

import androidx.room.withTransaction
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.service.PendingPhoneCards

internal suspend fun AudioUploadManager.insertUploadTask(
    enqueueEpoch: AccountEpochToken,
    cardId: String,
    task: UploadTaskEntity,
) = db.withTransaction {
    val gate = AccountEpochGates.get(context)
    val insertStillVisible = gate.isTokenValid(enqueueEpoch)
    if (!insertStillVisible) {
        return@withTransaction false
    }
    if (hasRecordingSourceRejection(cardId)) {
        return@withTransaction false
    }
    // Phone uploads with a non-blank session journal their handoff source only if the epoch is
    // current; otherwise check throws and the transaction aborts before the insert.
    if (task.uploadType in setOf("PHONE", "PHONE_OFFLINE")) {
        task.recordingSessionId?.takeIf(String::isNotBlank)?.let {
            check(gate.commitIfCurrent(enqueueEpoch) {
                PendingPhoneCards.journal(context).registerUploadSource(
                    PhoneUploadHandoffSource.of(task),
                )
            })
        }
    }
    dao.insert(task)
    true
}
