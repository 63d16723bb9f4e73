/*
 * Hands a stopped phone recording to the upload queue for a target card and returns whether the
 * enqueue succeeded. The owner and session id are checked before and after the service records the
 * stopped capture, because that call suspends. A null owner or any mismatch returns false without
 * enqueueing. The upload uses the file's canonical path and the app recording source.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.upload.AudioUploadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class EnqueueStoppedPhoneSourceAction(
    private val service: PhoneRecordingService,
    private val owner: AccountEpochToken?,
    private val targetCardId: String,
    private val session: String,
    private val path: String,
    private val uploadType: String
) {
    suspend operator fun invoke(cleanupScope: CoroutineScope): Boolean {
        // A null owner returns false before the service is touched.
        val capturedOwner = owner ?: return false
        if (!service.ownsRecording(capturedOwner) || service.recordingSessionId != session) {
            return false
        }
        // Reached only when both the owner and the session still match, so a stale session never
        // records its path here.
        service.rememberStoppedFreshCapture(capturedOwner, session, path)
        // Ownership or session may have changed while suspended.
        if (!service.ownsRecording(capturedOwner) || service.recordingSessionId != session) {
            return false
        }
        // The enqueue result is awaited, so the Boolean returned reflects the finished enqueue.
        // The cleanupScope is passed through unchanged.
        return AudioUploadManager.getInstance(service.applicationContext).enqueueUpload(
            File(path).canonicalPath,
            targetCardId,
            uploadType,
            session,
            null,
            RecordingSource.APP.wireValue,
            capturedOwner,
            cleanupScope
        ).await()
    }
}
