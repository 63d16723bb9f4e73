/*
 * Starts one collector per recording or file-sync state flow in the given scope, and each
 * collector calls reevaluateBackgroundConnection on every emission.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.recording.RecordingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reevaluate the background connection whenever recording or sync state changes. */
internal fun BleDeviceManager.observeBackgroundPolicy(scope: CoroutineScope) {
    val recordingManager = RecordingManager.getInstance(context)
    val fileSyncManager = DeviceFileSyncManager.getInstance(context)
    // Each flow needs its own coroutine because collect suspends until the flow ends or the scope
    // is cancelled; the label, such as "recording=true", names which change triggered the call.
    scope.launch { fileSyncManager.syncState.collect { state -> reevaluateBackgroundConnection("sync_state=$state") } }
    scope.launch { recordingManager.isRecording.collect { recording -> reevaluateBackgroundConnection("recording=$recording") } }
    scope.launch { recordingManager.isPaused.collect { paused -> reevaluateBackgroundConnection("paused=$paused") } }
    scope.launch { recordingManager.stopRecordingCheckPending.collect { pending -> reevaluateBackgroundConnection("stopCheckPending=$pending") } }
    // The five collectors run independently, so reevaluations from different flows arrive in no
    // fixed order.
    scope.launch { recordingManager.recordingAuthorityPending.collect { pending -> reevaluateBackgroundConnection("recAuthorityPending=$pending") } }
}
