/*
 * Rechecks the binding whenever the active device, bound devices or binding status changes, and on
 * a false result stops observation and finishes the activity.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget

import kotlinx.coroutines.flow.combine

/**
 * 协程：账号令牌失效或设备目标不再匹配时停止观察并退出。
 * @param target 期望的目标设备
 * @receiver 当前活动
 */
internal suspend fun ProDemoActivity.watchDeviceBinding(target: CellularUploadTarget) {
    val ble = BleDeviceManager.getInstance(this)
    // The three values are ignored and only trigger a recheck; combine first waits until each flow
    // has emitted once.
    combine(ble.activeDeviceRef, ble.boundDevices, ble.accountDeviceBindingStatus) { _, _, _ ->
        val token = accountToken
        token != null && accountGate.isTokenValid(token) &&
                ProDeviceEntry.targetFor(ble) == target
    }.collect { alive ->
        if (!alive) {
            model.stopObserving()
            finish()
        }
    }
}
