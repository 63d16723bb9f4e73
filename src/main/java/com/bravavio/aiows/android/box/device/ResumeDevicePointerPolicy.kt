package com.bravavio.aiows.android.box.device

/**
 * Decides which device id, if any, should be written as the resume pointer.
 * Returns null when nothing needs to be written.
 */
internal object ResumeDevicePointerPolicy {

    /**
     * The active device wins once it is ready; before that, only a pending write for the same
     * device is repeated. Example: active 7, server 3, ready gives 7; active 7, pending 7, not
     * ready gives 7.
     */
    fun nextWrite(
        activeDeviceId: Int?,
        serverResumeDeviceId: Int?,
        pendingDeviceId: Int?,
        activeReady: Boolean,
    ): Int? {
        if (activeDeviceId == null) return null
        if (activeReady && activeDeviceId != serverResumeDeviceId) return activeDeviceId
        if (pendingDeviceId == activeDeviceId && pendingDeviceId != serverResumeDeviceId) {
            return pendingDeviceId
        }
        return null
    }
}
