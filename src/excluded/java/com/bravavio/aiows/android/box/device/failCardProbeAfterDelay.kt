/*
 * Waits two seconds, then passes the probe, client and session to queryCardPairingInfoFailProbe.
 * If the coroutine is cancelled during the wait, that call is skipped.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.ble.BleClient

import kotlinx.coroutines.delay

private suspend fun failCardProbeAfterDelay(
    manager: BleDeviceManager,
    probe: BleDeviceManager.CardInfoProbe,
    client: BleClient,
    session: DeviceSession,
) {
    delay(2_000)
    BleDeviceManager.BleClientListener.queryCardPairingInfoFailProbe(
        manager,
        probe,
        client,
        session
    )
}
