/*
 * Waits up to 15 seconds for file-sync cancellation to settle.
 */
package com.bravavio.aiows.android.box.recording

internal suspend fun awaitFileSyncCancellationSettled(manager: RecordingManager): Boolean {
    return manager.fileSyncCoordinator.awaitCancellationSettled(
        15000L,
    )
}
