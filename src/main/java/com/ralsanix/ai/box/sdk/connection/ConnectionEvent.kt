/*
 * Connection lifecycle events, where only Error has no device; being sealed, a when over them can
 * be exhaustive without an else branch.
 */
package com.ralsanix.ai.box.sdk.connection

import android.bluetooth.BluetoothDevice

sealed class ConnectionEvent {
    data class Connected(val device: BluetoothDevice) : ConnectionEvent()
    data class Disconnected(val device: BluetoothDevice) : ConnectionEvent()
    data class Reconnecting(val device: BluetoothDevice, val attempt: Int) : ConnectionEvent()
    data class Reconnected(val device: BluetoothDevice) : ConnectionEvent()
    data class ReconnectionFailed(val device: BluetoothDevice, val reason: String) : ConnectionEvent()
    data class Error(val message: String) : ConnectionEvent()
}
