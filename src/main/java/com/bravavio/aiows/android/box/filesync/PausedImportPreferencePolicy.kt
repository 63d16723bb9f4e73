/*
 * Picks the device to prefer for an auto-started import paused by the user. It requires all three
 * inputs, a displayed identity that is the same attempt as the active one, and an active identity
 * that matches one rebuilt from the task.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

object PausedImportPreferencePolicy {
    fun target(
        task: ImportTask?,
        active: ImportTaskIdentity?,
        displayed: ImportTaskIdentity?
    ): DeviceRef? {
        if (task == null || active == null || displayed == null) return null
        if (!active.sameAttempt(displayed)) return null
        if (task.phase != ImportTaskPhase.PAUSED_USER ||
            task.origin != SyncStartOrigin.AUTO
        ) return null
        if (!active.sameAttempt(ImportTaskIdentity.of(active.accountEpoch, task))) return null
        // Only recording devices with a non-blank MAC qualify.
        return if (task.deviceType.isRecordingDevice &&
            task.deviceMac.isNotBlank()
        ) DeviceRef(task.deviceMac, task.deviceType) else null
    }
}
