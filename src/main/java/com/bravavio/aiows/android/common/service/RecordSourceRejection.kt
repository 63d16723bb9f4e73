/*
 * Records a rejected recording source in the ledger, reusing the session's card file row or
 * creating one from the given details.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

private suspend fun PhoneRecordingService.recordSourceRejection(
    owner: AccountEpochToken,
    ledger: HeraLedgerDatabase,
    session: String,
    fileName: String?,
    duration: Int,
    rejectedCardId: String?,
    path: String?,
    code: String?
): Boolean {
    // Returns false without writing when the owner no longer holds the recording.
    if (!ownsRecording(owner)) return false
    val dao = ledger.cardFileInfoEntityDao()
    // A missing fileName falls back to the session id.
    val current = dao.queryBySessionId(session)
        ?: CardFileInfoEntity(
            fileName = fileName ?: session,
            createdAt = System.currentTimeMillis(),
            duration = duration,
            cardId = rejectedCardId,
            sessionId = session,
            audioFilePath = path
        )
    // Overwrites the row with status 5, the rejection message, the error time and the source error
    // code.
    dao.insert(
        current.copy(
            status = 5,
            failureReason = getString(R.string.recording_source_rejected),
            lastErrorAt = System.currentTimeMillis(),
            recordingSourceErrorCode = code
        )
    )
    return true
}
