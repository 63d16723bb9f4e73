/*
 * Main-thread handler for a rejected recording source; drops the foreground notification and
 * raises a card-failure notice that marks the source as rejected.
 */
package com.bravavio.aiows.android.common.service

import android.app.Service
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref.BooleanRef

private fun PhoneRecordingService.notifySourceRejectedOnMain(
    owner: AccountEpochToken,
    session: String,
    localEvidenceRegistered: BooleanRef
) {
    // Ignores calls from a stale owner or an earlier session.
    if (!ownsRecording(owner) || recordingSessionId != session) return
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    val reason = getString(R.string.recording_source_rejected)
    notifyCardCreateFailureAfterLocalSource(
        reason,
        CompletableDeferred(localEvidenceRegistered.element),
        recoveryRequested = false,
        sourceRejected = true
    )
}
