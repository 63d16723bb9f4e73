/*
 * Restarts the engine as an extension on AlibabaNui, sharing its flushQueue, released flag,
 * pendingRestart, restartDialogJob and mainHandler. Queued PCM frames are moved to a local list,
 * so they sit outside flushQueue while the engine is released and reinitialized, and they go back
 * on both the success and failure paths. The guard checks stop the sequence between native steps.
 * The finally block always clears restartDialogJob.
 */
package com.bravavio.aiows.android.common.alibaba

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Body of [AlibabaNui.restartDialog]'s launched coroutine. The
 * sequence: optional backoff wait → drain [AlibabaNui.flushQueue]
 * into a backup list → native release → reinitialize the engine →
 * drain backup back into flushQueue → reopen the dialog when the
 * guard still authorises. A failure schedules another restart on
 * the main handler.
 */
internal suspend fun AlibabaNui.restartDialogSequence(backoffMs: Long, attempt: Int, scope: CoroutineScope) {
    // pendingRestart is left set once openDialogAndUnlock has been reached.
    var dialogHandedOff = false
    // Set only by the generic Exception branch, so a cancellation never posts another restart.
    var retry = false
    val backup = ArrayList<ByteArray>()
    // Stops the catch block from adding frames a second time when a later step throws after they
    // were restored.
    var backupRestored = false
    try {
        if (backoffMs > 0L) {
            Log.i("AlibabaNui", "restartDialog: attempt #$attempt, backoff ${backoffMs}ms before reconnect")
            handMicToBackupCapture()
            if (awaitBackoffOrNetworkRecovery(backoffMs)) {
                Log.i("AlibabaNui", "restartDialog: backoff interrupted by network recovery")
            }
        }
        stopBackupCaptureAndDrain()
        backup.ensureCapacity(flushQueue.size)
        while (true) {
            val frame = flushQueue.poll() ?: break
            backup.add(frame)
        }
        Log.i(
            "AlibabaNui",
            "restartDialog: backed up ${backup.size} PCM frames (${backup.size * 20}ms) before release",
        )
        if (!NuiLifecycleGuard.shouldProceedNativeStep(released, scope.isActive)) {
            Log.w("AlibabaNui", "restartDialog: abort before native release (released=$released, active=${scope.isActive})")
            return
        }
        nuiInstance.release()
        if (!NuiLifecycleGuard.shouldProceedNativeStep(released, scope.isActive)) {
            Log.w("AlibabaNui", "restartDialog: abort before reinitialize (released=$released, active=${scope.isActive})")
            return
        }
        reinitializeEngine("restartDialog")
        // Frames go back only after reinitializeEngine returns.
        if (backup.isNotEmpty()) {
            flushQueue.addAll(backup)
            backupRestored = true
            Log.i("AlibabaNui", "restartDialog: restored ${backup.size} PCM frames to flushQueue for replay")
        }
        if (!NuiLifecycleGuard.shouldProceedNativeStep(released, scope.isActive)) {
            Log.w("AlibabaNui", "restartDialog: abort before startDialog (released=$released, active=${scope.isActive})")
            return
        }
        // Set before the call, so even if openDialogAndUnlock throws, pendingRestart stays set
        // while the catch still schedules a retry.
        dialogHandedOff = true
        openDialogAndUnlock("restartDialog")
    } catch (e: CancellationException) {
        Log.i("AlibabaNui", "restartDialog: cancelled")
    } catch (e: Exception) {
        Log.e("AlibabaNui", "restartDialog: release+reinitialize failed", e)
        // Covers a failure in release or reinitialize: frames still held in backup are returned to
        // flushQueue.
        if (!backupRestored && backup.isNotEmpty()) {
            flushQueue.addAll(backup)
            backupRestored = true
        }
        retry = true
    } finally {
        // The early returns and cancellation also reach this point, so pendingRestart is cleared
        // on every path that stops before the dialog is opened.
        if (!dialogHandedOff) {
            pendingRestart.set(false)
        }
        restartDialogJob = null
        if (retry) {
            mainHandler.post { restartDialog() }
        }
    }
}
