package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.withTimeoutOrNull

private class ForegroundRecoveryWait(
    private val coordinator: FileSyncCoordinator
) : suspend () -> Boolean {

    // True only if cancellation settles, the sync worker stops and the transfer channel is free within 15 s.
    override suspend fun invoke(): Boolean {
        // The outer timeout bounds all three checks together at 15 s; on timeout null maps to
        // false.
        return withTimeoutOrNull(15_000L) {
            coordinator.fileSyncManager.awaitCancellationSettled(15_000L) &&
                coordinator.fileSyncManager.awaitSyncWorkerStopped(15_000L) &&
                !coordinator.isFileTransferChannelBusy()
        } == true
    }
}

/** Before a Card whose Wi-Fi transfer was cut is reconnected, the local transfer must have exited. */
internal suspend fun FileSyncCoordinator.wifiExitRecoveryAction(): Boolean = ForegroundRecoveryWait(this)()
