/*
 * Holds a client, status, GATT handle, code, time and flag as a no-argument function whose call
 * forwards all six to BleClientCallback.invokeLambda2.
 */
package com.ralsanix.ai.box.sdk.ble

import android.bluetooth.BluetoothGatt

internal class BleClientCallbackLambda2(private val client: BleClient, private val status: Int, private val gatt: BluetoothGatt, private val code: Int, private val time: Long, private val flag: Boolean) : () -> Unit {
    override fun invoke() = BleClientCallback.invokeLambda2(
        client = client,
        status = status,
        gatt = gatt,
        code = code,
        time = time,
        flag = flag,
    )
}
