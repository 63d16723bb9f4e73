/*
 * Applies a pairing gateway to this port. A check requires that the transport admits the
 * fresh-card gateway binding both before and after the apply, and either failed check throws
 * IllegalStateException. Returns the gateway's Boolean result.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.DeviceBindingProcessor
import com.bravavio.aiows.android.box.device.FreshCardGatewayBinding

internal suspend fun ProDemoPort.freshPairingStep(
    gateway: ProPairingGateway,
    receipt: FreshCardGatewayBinding,
    transport: ProDemoTransport,
    attachment: Pair<BleClient, Long>,
    processor: DeviceBindingProcessor
): Boolean {
    check(transport.configureFreshPairingGatewayAdmits(receipt, attachment, processor))
    return gateway.apply(this).also {
        check(transport.configureFreshPairingGatewayAdmits(receipt, attachment, processor))
    }
}
