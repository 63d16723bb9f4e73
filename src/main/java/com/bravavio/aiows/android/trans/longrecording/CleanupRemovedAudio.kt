/*
 * Runs the audio reference check and delete inside one Room transaction on the ledger database, so
 * the row query and the delete happen in one database transaction.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import androidx.room.withTransaction

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase

import java.io.File

internal suspend fun cleanupRemovedAudio(
    files: HeraLedgerDatabase,
    appContext: Context,
    epoch: AccountEpochToken,
    file: File,
    path: String,
): Boolean? = files.withTransaction {
    // Yields null if a same-owner row still points at the path, true if the file is absent or
    // deleted, and false if deletion fails.
    cleanupRemovedTransactionBody(
        appContext,
        epoch,
        files,
        file,
        path,
    )
}
