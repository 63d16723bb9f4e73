/*
 * Immutable value describing one Bluetooth device; the handle may be null, and every field after
 * name and rssi defaults to disconnected, not charging, not connectable, no battery reading and
 * unknown bind, type and profile.
 */
package com.bravavio.aiows.android.box.device.model

import android.bluetooth.BluetoothDevice
import com.bravavio.aiows.android.box.device.DeviceProfileId
import com.bravavio.aiows.android.box.device.DeviceType

data class BleDeviceInfo(
    val device: BluetoothDevice?,
    val name: String,
    val rssi: Int,
    val isConnected: Boolean = false,
    val batteryLevel: Int? = null,
    val isCharging: Boolean = false,
    val bindState: BindState = BindState.UNKNOWN,
    val deviceType: DeviceType = DeviceType.UNKNOWN,
    val profileId: DeviceProfileId = DeviceProfileId.UNKNOWN,
    val isConnectable: Boolean = false
)
