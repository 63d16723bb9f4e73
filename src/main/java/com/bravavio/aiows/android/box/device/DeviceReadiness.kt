/*
 * Turns a reconnect action plus the current connection flag into a gate decision.
 */
package com.bravavio.aiows.android.box.device

/** Maps reconnect actions to gate decisions. */
object DeviceReadiness {
    fun decide(action: BleReconnectAction, connected: Boolean): GateDecision = when (action) {
        BleReconnectAction.NO_PAIRED_DEVICE -> GateDecision.NoPairedDevice
        BleReconnectAction.REQUEST_PERMISSION -> GateDecision.NeedPermission
        BleReconnectAction.REQUEST_BLUETOOTH_ENABLE -> GateDecision.NeedBluetooth
        BleReconnectAction.REQUEST_LOCATION_ENABLE -> GateDecision.NeedLocation
        // Only an already active reconnect consults connected: a live connection gives Ready,
        // otherwise Connecting.
        BleReconnectAction.NOOP_ALREADY_ACTIVE -> if (connected) GateDecision.Ready else GateDecision.Connecting
        BleReconnectAction.RECONNECT -> GateDecision.NotConnected
    }
}
