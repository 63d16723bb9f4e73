/*
 * Looks up trial receipts for one cellular upload target, bound to the account owner captured at
 * construction. valid() holds only while that owner token is still valid and the BLE manager's
 * current target still equals this target. baseline() yields the starting marker, and
 * receivedCard() then queries with the observed file, baseline and byte count. close() releases
 * the client.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget

/** Owner-scoped and target-scoped trial receipt lookup. */
internal class ProTrialReceipt(
    app: Application,
    private val target: CellularUploadTarget
) {
    private val gate: AccountEpochGate = AccountEpochGates.get(app)
    /**
     * Captured once; with no owner fingerprint this is null, so valid() stays false.
     */
    private val owner: AccountEpochToken? = gate.snapshot().ownerFingerprint?.let(gate::capture)
    private val manager = BleDeviceManager.getInstance(app)
    /**
     * The token lambda reads the auth token on each call rather than once.
     */
    private val client = ProLiveClient(::valid, { HybridAuthManager.getInstance(app).authToken })
    private val path = "/v3/devices/${target.deviceId}/cellular/trial-receipt"

    fun valid(): Boolean =
        owner != null && gate.isTokenValid(owner) && ProDeviceEntry.targetFor(manager) == target

    suspend fun baseline(): ProTrialIdentity = ProTrialReceiptWire.marker(client.json(path), target.deviceId)

    /** Queries the receipt for the identity's file, baseline and uploaded byte count. */
    suspend fun receivedCard(identity: ProTrialIdentity, bytes: Long): String? =
        ProTrialReceiptWire.receivedCard(client.json(path, identity.query(bytes)), target.deviceId)

    fun close() = client.close()
}
