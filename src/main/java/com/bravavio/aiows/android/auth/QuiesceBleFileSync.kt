package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.filesync.SyncStopReason
import com.bravavio.aiows.android.box.recording.RecordingManager

/** Cancels file sync with [SyncStopReason.DEVICE_UNBIND] and requires the cancel to settle within 18 s. */
internal suspend fun quiesceBleFileSync(appContext: Context) {
    val sync = RecordingManager.getInstance(appContext).fileSyncCoordinator
    sync.cancelFileSync(SyncStopReason.DEVICE_UNBIND)
    // A false result throws IllegalStateException, so this step fails rather than letting cleanup
    // continue while file sync may still be running.
    if (!sync.awaitCancellationSettled(AccountCleanupSteps.BLE_SYNC_SETTLE_WAIT_MS)) {
        error("ble file sync not settled within budget")
    }
}
