/*
 * Defers sendKeyToDeviceRecordSubmission for a card info probe, manager and client behind a
 * no-argument Unit function, so it can run later.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.ble.BleClient

internal class SendKeyRecordSubmission(
    private val probe: BleDeviceManager.CardInfoProbe,
    private val manager: BleDeviceManager,
    private val client: BleClient
) : () -> Unit {
    override fun invoke() {
        sendKeyToDeviceRecordSubmission(probe, manager, client)
    }
}
