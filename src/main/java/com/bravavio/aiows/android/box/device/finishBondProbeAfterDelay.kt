/*
 * After two seconds, ends the bond info probe as passed unless the coroutine is cancelled first.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.delay

/**
 * 延迟 2 秒后按通过结束绑定探测。
 */
private suspend fun finishBondProbeAfterDelay(
    manager: BleDeviceManager,
    probe: BleDeviceManager.BondInfoProbe
) {
    delay(2000)
    manager.finishBondInfoProbe(probe, true)
}
