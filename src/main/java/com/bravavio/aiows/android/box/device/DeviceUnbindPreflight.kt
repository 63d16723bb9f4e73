package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.DeviceManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Before an unbind of the connected device, asks the server's device list whether the account still
 * holds that binding; [DeviceUnbindResponseConsumer] then starts the unbind of [mode] or reports why
 * not. A list that cannot be fetched is reported as network unavailable, as a failed list is.
 */
internal fun BleDeviceManager.startUnbindPreflight(mode: DeviceUnbindMode, trigger: BleDeviceManager.DeviceUnbindTrigger) {
    val session = currentDeviceControlSession()
    val userId = currentUserId()
    val binding = session?.let { bindingProcessor.currentState(it.ref.normalizedMac) }
    if (session == null || userId == null || binding == null) {
        notifyUnbindFailure("设备未连接", session, null)
        return
    }
    unbindPreflightSession = session
    // The preflight's failure is reported for this device and binding, as the unbind's own result is.
    unbindDeviceAddress = session.ref.normalizedMac
    pendingUserUnbind = binding
    DeviceManager.getInstance(context).getDevices()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(DeviceUnbindResponseConsumer(this, session, userId, binding, mode, trigger)) {
            if (unbindPreflightSession != session) return@subscribe
            unbindPreflightSession = null
            notifyUnbindNetworkUnavailable()
        }
}
