/*
 * Reads remoteRecording and pauseRecording from the registry profile for a type.
 */
package com.bravavio.aiows.android.box.device

/** Derives recording control access from the device profile capabilities. */
object DeviceRecordingControlPolicy {
    fun accessFor(type: DeviceType): DeviceRecordingControlAccess {
        val capabilities = DeviceProfileRegistry.profileFor(type)?.capabilities
        // Comparing with true turns a missing profile into false, so UNKNOWN gets no controls.
        return DeviceRecordingControlAccess(
            remoteStartStop = capabilities?.remoteRecording == true,
            pauseResume = capabilities?.pauseRecording == true,
        )
    }
}
