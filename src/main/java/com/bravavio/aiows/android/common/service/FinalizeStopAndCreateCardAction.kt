/*
 * Completes a phone recording stop once the transfer outcome is known. It acts only if the owner,
 * session id and speech engine instance all still match the service's; otherwise it does nothing.
 * A failed transfer reports a local_file failure, shows an error to the callback and stops the
 * service. A transfer that yielded a card id reports the terminal state and the locally saved
 * card, then stops. Otherwise a new card is created.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.alibaba.AlibabaNui
import com.bravavio.aiows.android.common.audio.RecordingVoiceInspection

internal class FinalizeStopAndCreateCardAction(
    private val service: PhoneRecordingService,
    private val owner: AccountEpochToken,
    private val session: String,
    private val nui: AlibabaNui,
    private val transferSucceeded: Boolean,
    private val transferredCardId: String?,
    private val path: String?,
    private val inspection: RecordingVoiceInspection
) {
    operator fun invoke() {
        // The engine is compared by reference, so any other instance, even an equal one, makes
        // this call a no-op.
        if (service.ownsRecording(owner) && service.recordingSessionId == session && service.alibabaNui === nui) {
            if (!transferSucceeded) {
                service.reportRecordingFailed("local_file", false)
                service.callback?.onError(service.getString(R.string.fig_recording_audio_load_failed))
                service.stopSelfAfterStoppedSession()
                return
            }
            // The transfer succeeded and already produced a card, so no new card is created and
            // the service stops.
            if (transferredCardId != null) {
                service.reportRecordingTerminal(path)
                service.callback?.onRecordingSavedLocally(transferredCardId)
                service.stopSelfAfterStoppedSession()
                return
            }
            // The result of finalizeAudioOnly chooses the path. True stores the inspection before
            // creating a card for offline transcription. False creates a card and enqueues its
            // upload.
            if (service.finalizeAudioOnly(service.useOfflineTranscribeOnStop)) {
                service.stoppedVoiceInspection = inspection
                service.createCardForOfflineTranscribe(
                    service.audioFileName, service.currentTaskMeetingUrl, service.currentTaskId
                )
            } else {
                service.createCardAndEnqueueUpload(
                    service.audioFileName, service.currentTaskMeetingUrl, service.currentTaskId
                )
            }
        }
    }
}
