/*
 * Decides whether a reported recording control failure should be acted on.
 */
package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.DeviceSession

object RecordingControlFailurePolicy {
    /**
     * True only if the failure's session equals both the waiting and current sessions, its action
     * equals the waiting action, and nothing is pending; a null waiting value never matches.
     */
    fun accepts(
        failure: RecordingControlFailure,
        waitingSession: DeviceSession?,
        currentSession: DeviceSession?,
        waitingAction: RecordingControlAction?,
        operationPending: Boolean
    ): Boolean = failure.session == waitingSession &&
        failure.session == currentSession &&
        failure.action == waitingAction &&
        !operationPending
}
