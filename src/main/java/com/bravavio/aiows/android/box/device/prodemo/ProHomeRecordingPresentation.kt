package com.bravavio.aiows.android.box.device.prodemo

/** Decides how the home screen presents the recording state. */
object ProHomeRecordingPresentation {
    enum class Status { HIDDEN, RECORDING, CONFIRMING }

    fun status(
        currentBinding: Boolean,
        captureMayBeActive: Boolean,
        snapshotCapturing: Boolean?,
        hardwareRecording: Boolean,
        controlConnected: Boolean,
    ): Status = when {
        !currentBinding -> Status.HIDDEN
        // Recording is confirmed only with a live control link and a known snapshot reporting capture;
        // otherwise any capture hint shows as confirming.
        snapshotCapturing == true || hardwareRecording || captureMayBeActive ->
            if (controlConnected && snapshotCapturing == true) Status.RECORDING else Status.CONFIRMING
        else -> Status.HIDDEN
    }
}
