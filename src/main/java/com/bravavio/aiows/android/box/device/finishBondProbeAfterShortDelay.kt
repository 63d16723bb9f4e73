/*
 * If the coroutine is cancelled during the 750 ms wait, finishBondInfoProbe is never called.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.delay

/**
 * 延迟 750 毫秒后按默认结果结束绑定探测。
 */
private suspend fun finishBondProbeAfterShortDelay(
    manager: BleDeviceManager,
    probe: BleDeviceManager.BondInfoProbe
) {
    delay(750)
    manager.finishBondInfoProbe(probe)
}
