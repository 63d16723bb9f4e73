/*
 * Wraps the probe check as a no-argument Boolean function, so each call returns
 * queryCardPairingInfoOwnsProbe's answer for the captured manager, probe, client and session.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.ble.BleClient

private class CardProbeOwnershipCheck(
    private val manager: BleDeviceManager,
    private val probe: BleDeviceManager.CardInfoProbe,
    private val client: BleClient,
    private val session: DeviceSession,
) : () -> Boolean {
    override fun invoke(): Boolean =
        BleDeviceManager.BleClientListener.queryCardPairingInfoOwnsProbe(
            manager,
            probe,
            client,
            session
        )
}
