package com.bravavio.aiows.android.box.filesync

/**
 * Marks the import task as paused by the user.
 */
internal suspend fun FileSyncCoordinator.pauseImportResult(
    identity: ImportTaskIdentity,
): Boolean {
    // Returns whatever the orchestrator reports for marking this identity paused by the user.
    return importTaskOrchestrator.markPausedByUser(identity)
}
