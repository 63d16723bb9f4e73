/*
 * Captures a client, status, GATT handle and time, and forwards them by name to
 * BleClientCallback.invokeLambda0 when invoked.
 */
package com.ralsanix.ai.box.sdk.ble

import android.bluetooth.BluetoothGatt

internal class BleClientCallbackLambda0(private val client: BleClient, private val status: Int, private val gatt: BluetoothGatt, private val time: Long) : () -> Unit {
    override fun invoke() = BleClientCallback.invokeLambda0(
        client = client,
        status = status,
        gatt = gatt,
        time = time,
    )
}
