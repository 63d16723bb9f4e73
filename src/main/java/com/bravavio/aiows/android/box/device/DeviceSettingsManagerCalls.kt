package com.bravavio.aiows.android.box.device

/*
 * BleDeviceManager calls made by the settings screen (DeviceSettingsActivity, RetryDefaultSettings)
 * in the form the screen calls them, delegating to the manager's own unbind, protocol and binding
 * state members.
 */

/** The active device's binding state while its default recording settings are still pending; null otherwise. */
internal fun BleDeviceManager.pendingDefaultVad(): DeviceBindingState? =
    activeDeviceRef.value?.let { bindingProcessor.currentState(it.normalizedMac) }?.takeIf { it.defaultVadPending }

/** Asks the connected device for its free and total space; the reply lands in deviceRuntimeStatus.storage. */
internal fun BleDeviceManager.queryDeviceSpace() {
    val session = currentDeviceControlSession() ?: return
    val identity = identityOf(session)
    if (!runtimeStatusStore.markSpaceRequest(identity)) return
    val protocol = DeviceProfileRegistry.profileFor(session.ref.type)?.protocol ?: deviceProtocol
    if (bleClient?.write(protocol.buildQuerySpace()) != true) runtimeStatusStore.cancelSpaceRequest(identity)
}

/** Plain unbind of the connected device chosen by the user, once the server's list still holds it; the outcome comes back as an unbind result. */
internal fun BleDeviceManager.unbindDevice() =
    startUnbindPreflight(DeviceUnbindMode.UNBIND_ONLY, BleDeviceManager.DeviceUnbindTrigger.USER)

/**
 * Wipes and unbinds the device of [expectedSession] once the server's list still holds it. False, with nothing sent, when that session is no
 * longer the control session; the caller then expects no unbind result.
 */
internal fun BleDeviceManager.wipeAndUnbindDevice(expectedSession: DeviceSession): Boolean {
    if (currentDeviceControlSession() != expectedSession) return false
    startUnbindPreflight(DeviceUnbindMode.WIPE_AND_UNBIND, BleDeviceManager.DeviceUnbindTrigger.RESET)
    return true
}
