/*
 * Turns recording-control failures into toasts, but only those RecordingControlFailurePolicy
 * accepts against what the status view is still waiting for. The awaited action, the waiting and
 * current control sessions and whether an operation is still in flight go to the policy. An
 * accepted failure clears the acknowledgement, then shows a message.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.recording.PauseResumeArbiter
import com.bravavio.aiows.android.box.recording.RecordingControlAction
import com.bravavio.aiows.android.box.recording.RecordingControlFailure
import com.bravavio.aiows.android.box.recording.RecordingControlFailurePolicy
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlinx.coroutines.flow.FlowCollector

internal class RecordingControlFailureCollector(
    private val view: DeviceStatusView,
) : FlowCollector<RecordingControlFailure> {
    override suspend fun emit(failure: RecordingControlFailure) {
        // NONE yields null, meaning the view awaits no action.
        val expectedAction = when (view.recordingAck) {
            DeviceStatusView.RecordingAck.PAUSING -> RecordingControlAction.PAUSE
            DeviceStatusView.RecordingAck.RESUMING -> RecordingControlAction.RESUME
            DeviceStatusView.RecordingAck.STOPPING -> RecordingControlAction.STOP
            DeviceStatusView.RecordingAck.NONE -> null
        }
        // operationPending is true while the manager is stopping or the pause/resume arbiter holds
        // any pending value other than NONE.
        val accepted = RecordingControlFailurePolicy.accepts(
            failure = failure,
            waitingSession = view.recordingAckSession,
            currentSession = view.bleDeviceManager.currentDeviceControlSession(),
            waitingAction = expectedAction,
            operationPending = view.recordingManager.isStopping.value ||
                view.recordingManager.pauseResumePending.value != PauseResumeArbiter.Pending.NONE,
        )
        // Rejected failures are dropped with the acknowledgement left as is.
        if (!accepted) return

        view.clearRecordingAck()
        // The message follows the failure's own action, not the awaited one.
        val msgRes = when (failure.action) {
            RecordingControlAction.PAUSE -> R.string.ble_recording_pause_failed
            RecordingControlAction.RESUME -> R.string.ble_recording_resume_failed
            RecordingControlAction.STOP -> R.string.ble_recording_stop_failed
        }
        ToastHelper.showMessage(view.context, msgRes)
    }
}
