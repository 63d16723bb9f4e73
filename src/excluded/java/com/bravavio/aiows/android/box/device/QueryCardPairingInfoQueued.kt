/*
 * After a 750 ms wait, checks that the probe still owns the session, then either fails the probe
 * or stores its pairing decision and starts key verification for address.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.CardPairingInfo

import kotlinx.coroutines.delay

internal suspend fun queryCardPairingInfoQueued(
    manager: BleDeviceManager,
    client: BleClient,
    session: DeviceSession,
    address: String,
    probe: BleDeviceManager.CardInfoProbe,
    unsupported: Boolean
) {
    delay(750L)
    if (!queryCardPairingInfoOwnsProbe(manager, probe, client, session)) return
    val decision = probe.info.decision(
        session.ref.normalizedMac,
        probe.expectedSavedKey
    )
    // With unsupported set, only a LEGACY decision may proceed, and a REJECT decision fails the
    // probe in every case.
    if (decision == CardPairingInfo.Decision.REJECT ||
        (unsupported && decision != CardPairingInfo.Decision.LEGACY)
    ) {
        queryCardPairingInfoFailProbe(manager, probe, client, session)
        return
    }
    probe.decision = decision
    manager.startKeyVerification(address)
}
