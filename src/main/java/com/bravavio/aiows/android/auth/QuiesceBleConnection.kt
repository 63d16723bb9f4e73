/*
 * Quiesces the BLE connection for an account switch, through the manager that getInstance returns
 * for the given context.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.device.BleDeviceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * BLE：在主线程无条件调用 [BleDeviceManager.quiesceConnectionForAccountSwitch]。
 */
internal suspend fun quiesceBleConnection(appContext: Context) {
    // withContext suspends the caller until the main-thread call has returned.
    withContext(Dispatchers.Main) {
        BleDeviceManager.getInstance(appContext)
            .quiesceConnectionForAccountSwitch()
    }
}
