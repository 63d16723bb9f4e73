/*
 * Network, VPN, Bluetooth and microphone state for a status report; only vpnActive may be null.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusEnvironment(
    val network: String,
    val vpnActive: Boolean?,
    val bluetoothPermission: String,
    val bluetoothPower: String,
    val microphonePermission: String,
)
