/*
 * Forwards a card info query result (success flag and status code) to the listener's
 * handleCardInfoResult, along with the probe, session, manager, client and address captured at
 * construction.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.ble.BleClient

/**
 * 把卡片信息查询结果连同探测上下文转交给监听器处理。
 */
private class CardInfoResultCallback(
    private val probe: BleDeviceManager.CardInfoProbe,
    private val session: DeviceSession,
    private val manager: BleDeviceManager,
    private val client: BleClient,
    private val address: String,
) : (Boolean, Int) -> Unit {
    override fun invoke(success: Boolean, status: Int) {
        BleDeviceManager.BleClientListener.handleCardInfoResult(
            probe, session, manager, client, address, success, status
        )
    }
}
