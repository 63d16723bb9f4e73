/*
 * Packages a card-info probe failure as a no-argument action: invoking it passes the stored
 * manager, probe, client and session to queryCardPairingInfoFailProbe.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.ble.BleClient

private class FailProbeAction(
    private val manager: BleDeviceManager,
    private val probe: BleDeviceManager.CardInfoProbe,
    private val client: BleClient,
    private val session: DeviceSession
) : (() -> Unit) {
    override fun invoke() {
        queryCardPairingInfoFailProbe(manager, probe, client, session)
    }
}
