/*
 * Sends a single-file delete to an MR20 device over the BLE control link and reports the device's
 * acknowledgement as a Mr20DeleteWireResult. delete checks that the caller's catalog scope still
 * matches the live account, device and session, installs a tap that turns notifies, write
 * completions and disconnects into Signals, waits for the link to go quiet, writes the delete
 * frame, then waits in two phases: first for the write to settle, then for an ack. Every early
 * exit and every timeout reports OUTCOME_UNKNOWN rather than an error, and
 * classifyMr20DeleteNotify decides which notify frames count as delete replies.
 */
package com.bravavio.aiows.android.box.filesync

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.Mr20DeviceProtocol
import com.bravavio.aiows.android.box.device.Mr20Message
import com.bravavio.aiows.android.box.device.Mr20MessageParser
import com.ralsanix.ai.box.sdk.ble.BleClient
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

fun classifyMr20DeleteNotify(payload: ByteArray): Mr20DeleteWireResult? {
    // Text from the first NUL character onward is dropped before parsing.
    val text = payload.toString(Charsets.UTF_8).substringBefore('\u0000')
    return when (Mr20MessageParser.parse(text)) {
        Mr20Message.DeleteOk -> Mr20DeleteWireResult.ACK_OK
        Mr20Message.DeleteError -> Mr20DeleteWireResult.ACK_ERR
        else -> when {
            // A frame the parser does not map to a delete ack but that starts with "YJJ_DEV&D"
            // counts as a delete reply of unknown outcome; null means the frame is not about a
            // delete.
            text.startsWith("YJJ_DEV&D") -> Mr20DeleteWireResult.OUTCOME_UNKNOWN
            else -> null
        }
    }
}

/**
 * Single use per call; no state is kept between delete calls apart from the protocol builder.
 */
internal class Mr20BleDeleteTransport(
    context: Context,
    private val managerProvider: () -> BleDeviceManager = {
        BleDeviceManager.getInstance(context.applicationContext)
    },
) : Mr20DeleteTransport {
    private val appContext = context.applicationContext
    private val protocol = Mr20DeviceProtocol()

    override suspend fun delete(
        file: DeviceFileSyncManager.DeviceFile,
        expectedScope: Mr20CatalogScope,
    ): Mr20DeleteWireResult {
        val manager = managerProvider()
        val currentDevice = manager.getCurrentDevice()
        val bluetoothDevice = currentDevice?.device
        val runtimeEpoch = AccountEpochGates.get(appContext).snapshot()
        val ble = manager.bleClient
        // The live state must pass the same readiness gate as a catalog read and also equal
        // expectedScope in account epoch, MAC (case-insensitive) and session epoch.
        if (runtimeEpoch.state != AccountEpochGate.State.OPEN ||
            currentDevice?.deviceType != DeviceType.MR20 ||
            bluetoothDevice == null ||
            ble == null ||
            !manager.isControlLinkReady() ||
            runtimeEpoch.generation != expectedScope.accountEpoch ||
            !bluetoothDevice.address.equals(expectedScope.device.mac, ignoreCase = true) ||
            ble.currentSessionEpoch() != expectedScope.sessionEpoch
        ) {
            return Mr20DeleteWireResult.OUTCOME_UNKNOWN
        }

        // Copies only what scopeIsCurrent compares; the catalog request id is not needed here.
        val scope = Scope(
            accountEpoch = expectedScope.accountEpoch,
            device = DeviceRef(expectedScope.device.mac, DeviceType.MR20),
            sessionEpoch = expectedScope.sessionEpoch,
        )
        val signals = Channel<Signal>(Channel.UNLIMITED)
        // Installed through the same setCatalogTap slot the catalog source uses, and cleared in
        // the finally block on every exit.
        ble.setCatalogTap(deleteTap(signals))
        try {
            if (!awaitCommandQuiet(scope, manager, ble, signals)) {
                return Mr20DeleteWireResult.OUTCOME_UNKNOWN
            }
            if (!scopeIsCurrent(scope, manager, ble)) {
                return Mr20DeleteWireResult.OUTCOME_UNKNOWN
            }
            // If the frame cannot be built from this directory and file name, nothing is written
            // and the outcome is reported as unknown.
            val frame = runCatching {
                protocol.buildDeleteFile(file.dir, file.fileName)
            }.getOrElse {
                return Mr20DeleteWireResult.OUTCOME_UNKNOWN
            }
            Log.i(TAG, "发送 MR20 单文件删除请求: ${file.diagnosticFileToken(scope.device.mac)}")
            if (!ble.write(frame)) {
                return Mr20DeleteWireResult.OUTCOME_UNKNOWN
            }
            // Returns once the write has settled and an ack has been seen, or OUTCOME_UNKNOWN if
            // either phase fails.
            return awaitWriteAndAck(scope, manager, ble, signals)
        } finally {
            ble.setCatalogTap(null)
            signals.close()
        }
    }

    // Drains pending signals until the link stays silent for PREFLIGHT_QUIET_MS.
    private suspend fun awaitCommandQuiet(
        scope: Scope,
        manager: BleDeviceManager,
        ble: BleClient,
        signals: Channel<Signal>,
    ): Boolean {
        // Notifies and write completions both restart the 500 ms window, so frames every 300 ms
        // keep it open until the 5 s bound returns false.
        return withTimeoutOrNull(PREFLIGHT_TIMEOUT_MS) {
            while (true) {
                if (!scopeIsCurrent(scope, manager, ble)) return@withTimeoutOrNull false
                when (val signal = withTimeoutOrNull(PREFLIGHT_QUIET_MS) { signals.receive() }) {
                    null -> break
                    is Signal.Disconnected -> return@withTimeoutOrNull false
                    is Signal.Notify,
                    is Signal.WriteCompleted,
                    -> Unit
                }
            }
            true
        } ?: false
    }

    private suspend fun awaitWriteAndAck(
        scope: Scope,
        manager: BleDeviceManager,
        ble: BleClient,
        signals: Channel<Signal>,
    ): Mr20DeleteWireResult {
        // An ack that arrives before the write completion is kept and returned once the write settles.
        var earlyAck: Mr20DeleteWireResult? = null
        // Phase one, bounded by 9 s. receive suspends, so the scope is rechecked only after each
        // signal arrives, and the loop ends with false once it is stale.
        val writeCompleted = withTimeoutOrNull(WRITE_SETTLE_TIMEOUT_MS) {
            while (scopeIsCurrent(scope, manager, ble)) {
                when (val signal = signals.receive()) {
                    is Signal.Disconnected -> return@withTimeoutOrNull false
                    is Signal.Notify -> {
                        when (val result = classifyMr20DeleteNotify(signal.bytes)) {
                            // An undecidable delete reply ends phase one; an ACK_OK or ACK_ERR is
                            // kept in earlyAck, and a later ack overwrites an earlier one.
                            Mr20DeleteWireResult.OUTCOME_UNKNOWN -> return@withTimeoutOrNull false
                            null -> Unit
                            else -> earlyAck = result
                        }
                    }
                    is Signal.WriteCompleted -> return@withTimeoutOrNull signal.success
                }
            }
            false
        }
        // Both a timeout (null) and a failed or interrupted write give OUTCOME_UNKNOWN.
        if (writeCompleted != true) return Mr20DeleteWireResult.OUTCOME_UNKNOWN
        earlyAck?.let { return it }
        // Phase two, bounded by 5 s: the first notify that classifies as a delete reply is
        // returned, and unrelated frames (null) are skipped.
        return withTimeoutOrNull(ACK_TIMEOUT_MS) {
            while (scopeIsCurrent(scope, manager, ble)) {
                when (val signal = signals.receive()) {
                    is Signal.Disconnected -> return@withTimeoutOrNull Mr20DeleteWireResult.OUTCOME_UNKNOWN
                    is Signal.Notify -> {
                        classifyMr20DeleteNotify(signal.bytes)?.let { return@withTimeoutOrNull it }
                    }
                    is Signal.WriteCompleted -> {
                        if (!signal.success) return@withTimeoutOrNull Mr20DeleteWireResult.OUTCOME_UNKNOWN
                    }
                }
            }
            Mr20DeleteWireResult.OUTCOME_UNKNOWN
        } ?: Mr20DeleteWireResult.OUTCOME_UNKNOWN
    }

    private fun scopeIsCurrent(
        scope: Scope,
        manager: BleDeviceManager,
        ble: BleClient,
    ): Boolean {
        // Also requires the manager to still hold this exact client instance, so a reconnect with
        // a new client counts as stale.
        val snapshot = AccountEpochGates.get(appContext).snapshot()
        val current = manager.getCurrentDevice()
        return snapshot.state == AccountEpochGate.State.OPEN &&
            snapshot.generation == scope.accountEpoch &&
            current?.deviceType == DeviceType.MR20 &&
            current.device?.address.equals(scope.device.mac, ignoreCase = true) &&
            manager.bleClient === ble &&
            manager.isControlLinkReady() &&
            ble.currentSessionEpoch() == scope.sessionEpoch
    }

    private fun deleteTap(
        signals: Channel<Signal>,
    ): BleClient.Listener = object : BleClient.Listener {
        override fun onConnected(gatt: BluetoothGatt) = Unit
        override fun onServicesReady() = Unit
        override fun onDisconnected() {
            signals.trySend(Signal.Disconnected("GATT disconnected"))
        }

        override fun onDisconnectedWithReason(reason: String) {
            signals.trySend(Signal.Disconnected(reason))
        }

        override fun onCommandNotify(payload: ByteArray) {
            // The payload is copied before queueing, so each signal keeps the bytes as they were
            // when the callback ran.
            signals.trySend(Signal.Notify(payload.copyOf()))
        }

        override fun onAudioNotify(payload: ByteArray) = Unit

        override fun onWriteComplete(success: Boolean) {
            signals.trySend(Signal.WriteCompleted(success))
        }

        override fun onError(error: String) {
            signals.trySend(Signal.Disconnected(error))
        }
    }

    // Unlike the catalog tap, write completions are queued here, because awaitWriteAndAck waits
    // for them.
    private sealed interface Signal {
        data class Notify(val bytes: ByteArray) : Signal
        data class WriteCompleted(val success: Boolean) : Signal
        data class Disconnected(val reason: String) : Signal
    }

    private data class Scope(
        val accountEpoch: Long,
        val device: DeviceRef,
        val sessionEpoch: Long,
    )

    private companion object {
        const val TAG = "Mr20Delete"
        /**
         * The quiet window used before each delete, shorter than the catalog source's 1500 ms
         * bootstrap window.
         */
        const val PREFLIGHT_QUIET_MS = 500L
        const val PREFLIGHT_TIMEOUT_MS = 5_000L
        const val WRITE_SETTLE_TIMEOUT_MS = 9_000L
        const val ACK_TIMEOUT_MS = 5_000L
    }
}
