/*
 * Clears the paired BLE device held by the context's BleDeviceManager instance during an account
 * switch.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.box.device.BleDeviceManager

suspend fun clearPairedDevice(appContext: Context) {
    BleDeviceManager.getInstance(appContext).clearPairedDeviceForAccountSwitchVerified()
}
