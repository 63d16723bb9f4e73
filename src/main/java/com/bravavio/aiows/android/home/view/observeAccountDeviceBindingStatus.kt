/*
 * Re-renders the add-device card on every account device binding status emission.
 */
package com.bravavio.aiows.android.home.view

internal suspend fun HomeFragment.observeAccountDeviceBindingStatus() {
    // 当前账户内设备绑定态变化后，立即刷新一次添加设备卡。
    bleDeviceManager.accountDeviceBindingStatus.collect {
        renderAddDeviceCard()
    }
}
