/*
 * Lists why a sync stopped; only RECORDING_PREEMPT keeps the foreground notice and asks to confirm
 * resuming.
 */
package com.bravavio.aiows.android.box.filesync

enum class SyncStopReason(
    val keepForegroundNotice: Boolean,
    val needsResumeConfirm: Boolean
) {
    USER_CANCEL(false, false),
    USER_PAUSE(false, false),
    RECORDING_PREEMPT(true, true),
    DEVICE_UNBIND(false, false),
    LINK_LOST(false, false)
}
