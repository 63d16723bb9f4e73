/*
 * Wraps a client, status, code, GATT handle and time so that invoking it later calls
 * BleClientCallback.invokeLambda63 with those values.
 */
package com.ralsanix.ai.box.sdk.ble

import android.bluetooth.BluetoothGatt

internal class BleClientCallbackLambda63(private val client: BleClient, private val status: Int, private val code: Int, private val gatt: BluetoothGatt, private val time: Long) : () -> Unit {
    override fun invoke() = BleClientCallback.invokeLambda63(
        client = client,
        status = status,
        code = code,
        gatt = gatt,
        time = time,
    )
}
