/*
 * Stores a client, GATT handle, time, nullable value and byte array, then on invoke passes them to
 * BleClientCallback.invokeLambda23 with no processing.
 */
package com.ralsanix.ai.box.sdk.ble

import android.bluetooth.BluetoothGatt

internal class BleClientCallbackLambda23(private val client: BleClient, private val gatt: BluetoothGatt, private val time: Long, private val value: Long?, private val data: ByteArray) : () -> Unit {
    override fun invoke() = BleClientCallback.invokeLambda23(
        client = client,
        gatt = gatt,
        time = time,
        value = value,
        data = data,
    )
}
