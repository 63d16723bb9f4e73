/*
 * Gates and spends a repair allowance held in the device binding state. Both paths first require
 * the given session to be the current device control session. consume then recomputes the next
 * state from a fresh read and hands it to the store as a compare-and-replace.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingProcessor
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.DeviceBindingStateStore
import com.bravavio.aiows.android.box.device.DeviceInitializationPolicy
import com.bravavio.aiows.android.box.device.DeviceSession

/**
 * Checks and consumes the Wi-Fi repair budget kept in the device binding
 * state for a file task.
 */
internal object DeviceWifiRepairBudget {

    fun available(
        context: Context,
        identity: ImportTaskIdentity,
        session: DeviceSession,
    ): Boolean {
        if (BleDeviceManager.getInstance(context).currentDeviceControlSession() != session) {
            return false
        }
        val state = DeviceBindingProcessor.getInstance(context).currentState(identity.deviceMac)
            ?: return false
        // Every condition must hold: the device type matches, the device id is positive, the fixed
        // server environment matches, and consumingRepair accepts this task id.
        return state.deviceType == identity.deviceType &&
            state.deviceId?.takeIf { it > 0 } != null &&
            state.serverEnvironment == "https://api-global.example" &&
            DeviceInitializationPolicy.consumingRepair(state, identity.taskId) != null
    }

    fun consume(
        context: Context,
        identity: ImportTaskIdentity,
        session: DeviceSession,
    ): Boolean {
        // The session must also match the task's device type, MAC (case-insensitive) and account
        // epoch.
        if (BleDeviceManager.getInstance(context).currentDeviceControlSession() != session ||
            session.ref.type != identity.deviceType ||
            !session.ref.normalizedMac.equals(identity.deviceMac, ignoreCase = true) ||
            session.accountEpoch != identity.accountEpoch
        ) return false
        if (!available(context, identity, session)) return false
        val expected: DeviceBindingState = DeviceBindingProcessor.getInstance(context)
            .currentState(identity.deviceMac) ?: return false
        val next = DeviceInitializationPolicy.consumingRepair(expected, identity.taskId)
            ?: return false
        // The expected value is the state that next was derived from, and the store's result
        // becomes the answer.
        return DeviceBindingStateStore.fromContext(context).replaceIfUnchanged(expected, next)
    }
}
