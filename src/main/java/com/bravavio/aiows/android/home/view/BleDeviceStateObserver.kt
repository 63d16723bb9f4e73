/*
 * Suspends while collecting the BLE manager's connection state, handing every emitted state to the
 * connection-state collector for this fragment.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.CoroutineScope

/**
 * 首页连接状态观察协程。
 */
internal class BleDeviceStateObserver(
    private val fragment: HomeFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.bleDeviceManager.connectionState.collect(BleConnectionStateCollector(fragment))
    }
}
