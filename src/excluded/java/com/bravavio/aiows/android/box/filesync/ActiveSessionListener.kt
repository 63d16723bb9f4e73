package com.bravavio.aiows.android.box.filesync

import android.bluetooth.BluetoothGatt
import com.ralsanix.ai.box.sdk.ble.BleClient
import kotlinx.coroutines.channels.Channel

private class ActiveSessionListener(
    private val session: Mr20WifiImportTransport.ActiveSession,
    private val identity: Mr20TransferIdentity,
    private val target: Channel<Mr20WifiImportTransport.WireEvent>,
) : BleClient.Listener {
    override fun onConnected(gatt: BluetoothGatt) = Unit

    override fun onMtuChanged(
        mtu: Int,
        success: Boolean,
    ) = super.onMtuChanged(mtu, success)
    override fun onServicesReady() = Unit

    override fun onDisconnected() {
        // Only a disconnect for the session's current transfer marks the control link lost; one
        // from an older transfer is still forwarded but leaves the flag alone.
        if (session.transferIdentity == identity) session.controlLinkLost.set(true)
        target.trySend(
            Mr20WifiImportTransport.WireEvent.Disconnected(
                identity,
                "GATT disconnected",
            ),
        )
    }

    override fun onDisconnectedWithReason(reason: String) {
        if (session.transferIdentity == identity) session.controlLinkLost.set(true)
        target.trySend(
            Mr20WifiImportTransport.WireEvent.Disconnected(
                identity,
                reason,
            ),
        )
    }

    override fun onCommandNotify(payload: ByteArray) {
        // The command name sits between the first '&' and the next '&' (or the end of the payload).
        val first = payload.indexOf('&'.code.toByte())
        val second =
            if (first >= 0) {
                (first + 1 until payload.size).firstOrNull { payload[it] == '&'.code.toByte() }
                    ?: payload.size
            } else {
                -1
            }
        val command =
            if (first >= 0 && second - first in 2..9) {
                String(payload.copyOfRange(first + 1, second), Charsets.US_ASCII)
            } else {
                "OTHER"
            }
        // A "W" reply is dropped until this session has sent its own W command, so it is neither
        // logged nor forwarded.
        if (command == "W" && !session.wSent) return
        session.emitCommand(command, "reply")
        // The payload is copied so later reuse of the buffer by the BLE client cannot change an
        // event still queued.
        target.trySend(
            Mr20WifiImportTransport.WireEvent.Control(
                identity,
                payload.copyOf(),
                session.submittedCredentialOperationToken,
            ),
        )
    }

    override fun onAudioNotify(payload: ByteArray) {
        target.trySend(Mr20WifiImportTransport.WireEvent.Binary(identity, payload.copyOf()))
    }

    override fun onWriteComplete(success: Boolean) {
        session.emitCommand("OTHER", if (success) "gatt_write_ok" else "gatt_write_failed")
        target.trySend(Mr20WifiImportTransport.WireEvent.WriteCompleted(identity, success))
    }

    override fun onError(error: String) {
        if (session.transferIdentity == identity) session.controlLinkLost.set(true)
        target.trySend(Mr20WifiImportTransport.WireEvent.Disconnected(identity, error))
    }
}
