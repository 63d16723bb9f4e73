/*
 * Starts or stops background data work when AI consent changes. onAccepted resumes the revocation
 * worker and schedules audio upload and box recovery work, while onWithdrawn pauses uploads and
 * stops file sync and phone recording.
 */
package com.bravavio.aiows.android.common.dialog

import android.content.Context
import com.bravavio.aiows.android.box.device.prodemo.ProKeyedLiveRevocationWorker
import com.bravavio.aiows.android.box.filesync.BoxRecoveryWorker
import com.bravavio.aiows.android.box.filesync.FileSyncService
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.upload.AudioUploadManager

object AiConsentDataProcessing {

    fun onAccepted(context: Context) {
        ProKeyedLiveRevocationWorker.resume(context)
        AudioUploadManager.getInstance(context).scheduleUploadWork()
        BoxRecoveryWorker.schedule(context)
    }

    fun onWithdrawn(context: Context) {
        AudioUploadManager.getInstance(context).pauseForConsentWithdrawal()
        // File sync and recording are stopped only if they are currently running; uploads are
        // paused unconditionally.
        if (FileSyncService.isServiceAlive()) {
            FileSyncService.stopFileSync(context)
        }
        if (PhoneRecordingService.isRecordingActive()) {
            PhoneRecordingService.stopRecording(context)
        }
    }
}
