/*
 * Announces a mode only when the device reports a real change to a different mode while the app is
 * not writing one itself.
 */
package com.bravavio.aiows.android.box.device

internal object Mr20ModeFeedbackPolicy {
    fun shouldAnnounce(
        previous: Mr20DeviceRecordingMode?,
        mode: Mr20DeviceRecordingMode,
        changed: Boolean,
        appWriteInProgress: Boolean,
    ): Boolean = changed && previous != mode && !appWriteInProgress
}
