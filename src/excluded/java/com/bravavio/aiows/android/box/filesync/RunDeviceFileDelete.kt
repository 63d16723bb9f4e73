/*
 * Runs a manual device file deletion and reports through the listener. Verifying and progress
 * callbacks are forwarded while the deletion runs, and the final report goes to onComplete. A
 * failure is logged and turned into a localized message for onError.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import androidx.core.content.ContextCompat

import com.bravavio.aiows.android.box.device.DeviceType

import java.util.concurrent.CancellationException

private suspend fun FileSyncCoordinator.runDeviceFileDelete(
    scope: DeviceDeletionAccount,
    deviceType: DeviceType,
    deviceMac: String,
    userId: Long?,
    files: List<DeviceFileSyncManager.DeviceFile>,
    manualConfirmation: com.bravavio.aiows.android.box.filesync.ManualDeviceDeletionConfirmation?,
    listener: DeviceFileSyncManager.DeviceFileDeleteListener
) {
    try {
        // Bundles the account, device type, MAC and optional user id into the scope the deletion
        // coordinator sends under.
        val deviceScope = DeviceDeletionSendScope(scope, deviceType, deviceMac, userId)
        val report = deletionCoordinator.deleteManual(
            scope = deviceScope,
            requestedFiles = files,
            manualConfirmation = manualConfirmation,
            onVerifying = listener::onVerifying,
            onProgress = listener::onProgress
        )
        listener.onComplete(report)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("FileSyncCoordinator", "即时删除未完成", e)
        listener.onError(ContextCompat.getString(context, DeviceFileDeleteErrors.messageRes(e)))
    }
}
