/*
 * Names the account epoch, device type and normalized MAC whose import state is shown, and filters
 * out tasks and events from other devices or attempts. Instances come only from of, which returns
 * null when either input is missing.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

data class DeviceImportPresentationScope private constructor(
    val accountEpoch: Long,
    val deviceType: DeviceType,
    val normalizedMac: String
) {
    /**
     * Returns the task only when the identity belongs to this scope and the task agrees with it on
     * device, MAC, task id and attempt id. The account epoch is checked on the identity alone.
     */
    fun task(task: ImportTask?, identity: ImportTaskIdentity?): ImportTask? {
        if (task == null || identity == null || !matches(identity) || task.deviceType != deviceType ||
            DeviceBindingState.normalizeMac(task.deviceMac) != normalizedMac ||
            task.taskId != identity.taskId || task.attemptId != identity.attemptId
        ) return null
        return task
    }

    /**
     * True only when both identities are in this scope and name the same task and attempt, so an
     * event from an older attempt is rejected.
     */
    fun matchesAttempt(event: ImportTaskIdentity?, active: ImportTaskIdentity?) =
        event != null && active != null && matches(event) && matches(active) &&
            event.taskId == active.taskId && event.attemptId == active.attemptId

    private fun matches(identity: ImportTaskIdentity) =
        identity.accountEpoch == accountEpoch && identity.deviceType == deviceType &&
            DeviceBindingState.normalizeMac(identity.deviceMac) == normalizedMac

    companion object {
        fun of(accountEpoch: Long?, device: DeviceRef?) =
            if (accountEpoch == null || device == null) null
            else DeviceImportPresentationScope(accountEpoch, device.type, device.normalizedMac)
    }
}
