/*
 * Asks the backend for the binding status of the MAC, then starts key verification, retries over a
 * fresh legacy transport, or fails bond pairing.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.common.network.bean.BindingStatusData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun confirmBondPairing(
    manager: BleDeviceManager,
    client: BleClient,
    session: DeviceSession,
    address: String,
    binding: DeviceBindingState,
    foreignDevice: Boolean,
    newBondIntent: Boolean,
    bondHandoverPrepared: Boolean,
    mac: String,
) {
    // A timeout after 5 seconds or any other exception gives a null status, but cancellation is
    // rethrown so the coroutine still stops.
    val status = try {
        withTimeoutOrNull(5_000) { queryBindingStatusData(manager, binding, mac) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
    // The result is discarded if the client, session, callback acceptance, pending key
    // verification or binding state changed while the query ran.
    if (manager.bleClient !== client ||
        manager.currentTransportSession() != session ||
        !manager.currentTransportCallbackAccepted() ||
        !manager.isKeyVerificationPending ||
        manager.bindingProcessor.currentState(address) != binding
    ) {
        return
    }
    val paired = status?.bondPairingAdmission() == true
    // 后端有响应但未给出配对准入结论时，改用新的传输通道按旧流程重试。
    if (status != null &&
        status.bondPairingAdmission() == null &&
        !foreignDevice &&
        newBondIntent &&
        !bondHandoverPrepared
    ) {
        if (!manager.restartLegacyBondTransport(session)) {
            manager.handleKeyVerificationFailure("Bond legacy retry could not open a new transport")
        }
        return
    }
    // A null status or a false admission leads to failure. With newBondIntent, admission also
    // requires prepareBondHandover to succeed.
    if (paired && (!newBondIntent || manager.bindingProcessor.prepareBondHandover(address, session.accountEpoch))) {
        manager.handshakeMtuReadySession = session
        manager.startKeyVerification(address)
    } else {
        manager.handleKeyVerificationFailure("Bond pairing eligibility could not be confirmed")
    }
}
