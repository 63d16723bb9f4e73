/*
 * Gathers the Room proof paths for each owner in the set, hands them with the owners to the
 * device-deletion copy cleanup, then deletes local audio assets.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.box.filesync.RoomDeviceDeletionPersistence
import com.bravavio.aiows.android.db.HeraLedgerDatabase

/** Deletes the owners' device-deletion copies, keeping the Room proofs, and then the local audio assets. */
internal suspend fun clearRecordingOwnedFiles(
    appContext: Context,
    recordingCleanupOwners: Set<String>,
) {
    // An empty owner set yields an empty proof list; each owner gets its own persistence wrapper
    // over the shared database.
    val orphanProofPaths =
        recordingCleanupOwners.flatMap { ownerId ->
            RoomDeviceDeletionPersistence(HeraLedgerDatabase.getInstance(appContext))
                .proofs(ownerId)
        }
    deleteOwnedDeviceDeletionCopies(
        appContext.filesDir,
        recordingCleanupOwners,
        orphanProofPaths,
    )
    // getExternalFilesDir can return null when external storage is unavailable.
    deleteLocalAudioAssets(
        appContext.filesDir,
        appContext.getExternalFilesDir("audioFile"),
        appContext.getExternalFilesDir(null),
        appContext.noBackupFilesDir,
    )
}
