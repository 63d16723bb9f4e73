package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.sameCanonicalAudioPath
import com.bravavio.aiows.android.db.HeraLedgerDatabase

import java.io.File

/**
 * Returns null when a same-owner row still references the audio, true when the file is gone
 * afterwards, and false only when delete fails.
 */
internal suspend fun cleanupRemovedTransactionBody(
    appContext: Context,
    epoch: AccountEpochToken,
    files: HeraLedgerDatabase,
    file: File,
    path: String,
): Boolean? {
    // Stops here if the account epoch is no longer current.
    LongRecordingReviews.requireCurrent(appContext, epoch)
    // A row of the same owner still points at this audio, so the file is kept.
    if (
        files.cardFileInfoEntityDao().queryAll().any {
            it.ownerFingerprint == epoch.ownerFingerprint &&
                sameCanonicalAudioPath(it.audioFilePath, path)
        }
    ) {
        return null
    }
    // A file that is already missing counts as removed, so this returns true without calling
    // delete.
    return !(file.exists() && !file.delete())
}
