/*
 * Suspends until the system reports the peripheral's GATT connection as disconnected. The wait has
 * no timeout, and it returns true when the loop ends.
 */
package com.bravavio.aiows.android.box.filesync

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile

import kotlinx.coroutines.delay

internal suspend fun waitForConnectionClose(
    system: BluetoothManager, peripheral: BluetoothDevice
): Boolean {
    // 以 50ms 粒度轮询，直到该设备的 GATT 连接断开。
    while (system.getConnectionState(
            peripheral,
            BluetoothProfile.GATT
        ) != BluetoothProfile.STATE_DISCONNECTED
    ) {
        delay(50L)
    }
    return true
}
