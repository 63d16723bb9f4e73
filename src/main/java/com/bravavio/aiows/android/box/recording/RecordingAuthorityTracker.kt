package com.bravavio.aiows.android.box.recording

/**
 * Tracks whether the recording state still awaits confirmation from the device,
 * with a bounded number of status query retries.
 */
internal class RecordingAuthorityTracker(private val maxRetries: Int = DEFAULT_MAX_RETRIES) {
    enum class TimeoutAction { RETRY, EXHAUSTED_KEEP_PENDING, IGNORED }

    enum class Resolution { RESOLVED, ALREADY_RESOLVED, AMBIGUOUS_KEEP_PENDING }

    companion object {
        const val DEFAULT_MAX_RETRIES = 2
    }

    var pending = false
        private set
    var retries = 0
        private set
    /** True while the pending confirmation was required for a new device. */
    var awaitingInitialDeviceStatus = false
        private set

    fun requireNewDeviceConfirmation() {
        pending = true
        awaitingInitialDeviceStatus = true
        retries = 0
    }

    fun onDisconnected() {
        resolve()
    }

    fun requireCommandConfirmation() {
        pending = true
        awaitingInitialDeviceStatus = false
        retries = 0
    }

    /** A non-recording status stays ambiguous while recording is locally paused. */
    fun onDeviceStatus(deviceRecording: Boolean, appVisiblePause: Boolean): Resolution = when {
        deviceRecording -> resolve()
        // A paused recording can look not-recording to the device, so that report cannot settle
        // the state.
        appVisiblePause -> Resolution.AMBIGUOUS_KEEP_PENDING
        else -> resolve()
    }

    fun onStopOk(): Resolution = resolve()

    fun onQueryTimeout(): TimeoutAction {
        if (!pending) return TimeoutAction.IGNORED
        // With the default of 2, the third timeout returns EXHAUSTED_KEEP_PENDING and pending
        // stays true.
        return if (retries < maxRetries) {
            retries++
            TimeoutAction.RETRY
        } else {
            // Exhaustion does not resolve; only a status, stop or disconnect clears pending.
            TimeoutAction.EXHAUSTED_KEEP_PENDING
        }
    }

    /**
     * Every resolving path also clears the new-device flag and the retry count.
     */
    private fun resolve(): Resolution {
        val wasPending = pending
        pending = false
        awaitingInitialDeviceStatus = false
        retries = 0
        return if (wasPending) Resolution.RESOLVED else Resolution.ALREADY_RESOLVED
    }
}
