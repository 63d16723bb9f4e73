package com.bravavio.aiows.android.box.filesync

import android.bluetooth.BluetoothGatt
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.Mr20Message
import com.bravavio.aiows.android.box.device.Mr20MessageParser
import com.bravavio.aiows.android.box.filesync.ProtocolFailure.Reason
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

internal class Mr20BleCatalogSource {

    // Returns once no signal has arrived for quietMs.
    suspend fun awaitCommandQuiet(signals: Channel<Signal>, quietMs: Long) {
        while (true) {
            val signal = withTimeoutOrNull(quietMs) { signals.receive() }
            if (signal == null) return
        }
    }

    suspend fun collectRequest(
        send: Mr20CatalogAction.Send,
        scope: Mr20CatalogScope,
        manager: BleDeviceManager,
        ble: BleClient,
        machine: Mr20CatalogStateMachine,
        signals: Channel<Signal>,
    ): Mr20CatalogAction {
        // The adapter is built per call, so partial frames never carry over between requests.
        val adapter = Mr20FileProtocolAdapter(send.identity)
        // Checked before waiting so a stale scope fails at once instead of after the first
        // notification or timeout.
        if (!scopeIsCurrent(scope, manager, ble)) {
            return machine.invalidate(Reason.STALE_IDENTITY, "scope changed while collecting")
        }
        while (true) {
            // A 500 ms gap without notifications counts as the device going quiet.
            val signal = withTimeoutOrNull(500L) { signals.receive() }
            when (signal) {
                null -> {
                    // On silence, buffered bytes are flushed first so a trailing partial record is
                    // judged before the machine treats the device as quiet.
                    val terminal = applyEvents(machine, adapter.flushIdle())
                    if (terminal is Mr20CatalogAction.Failed) {
                        return terminal
                    }
                    val next = machine.onQuiet()
                    // Only an Await result keeps collecting; any other action ends this request
                    // and goes back to the caller.
                    if (next !is Mr20CatalogAction.Await) return next
                }

                is Signal.Notify -> {
                    val terminal = applyEvents(machine, adapter.feed(signal.bytes))
                    if (terminal is Mr20CatalogAction.Failed) {
                        return terminal
                    }
                }

                is Signal.Disconnected -> return machine.invalidate(Reason.DISCONNECTED, signal.reason)
            }
            // Rechecked after every signal, since the connection or client can be replaced while
            // the loop waits.
            if (!scopeIsCurrent(scope, manager, ble)) {
                return machine.invalidate(Reason.STALE_IDENTITY, "scope changed while collecting")
            }
        }
    }

    fun scopeIsCurrent(
        scope: Mr20CatalogScope,
        manager: BleDeviceManager,
        ble: BleClient,
    ): Boolean {
        val state = manager.connectState.value
        // Every identity field, the persistence key, the connected channel, the epoch and the
        // client generation must all match; any single change makes the scope stale.
        return scope.boxSn == state.mr20?.boxSn &&
            scope.deviceId == state.deviceId &&
            scope.deviceServiceSn == state.deviceServiceSn &&
            scope.persistenceKey.deviceServiceSn == state.deviceServiceSn &&
            scope.persistenceKey.deviceId == state.deviceId &&
            ble.persistenceScope == scope.persistenceKey &&
            manager.channel.value is ChannelState.Connected &&
            scope.channelEpoch == manager.channelEpoch &&
            scope.bleClientGeneration == manager.bleClientGeneration
    }

    sealed interface Signal {
        data class Notify(val bytes: ByteArray) : Signal
        data class Disconnected(val reason: String) : Signal
    }

    companion object {
        fun catalogTap(signals: Channel<Signal>): BleClient.Listener = object : BleClient.Listener {
            override fun onConnected(gatt: BluetoothGatt) = Unit
            override fun onServicesReady() = Unit
            override fun onWriteComplete(success: Boolean) = Unit
            override fun onAudioNotify(payload: ByteArray) = Unit

            override fun onDisconnected() {
                // trySend never suspends a callback; if the channel cannot accept, the signal is
                // lost.
                signals.trySend(Signal.Disconnected("GATT disconnected"))
            }

            override fun onDisconnectedWithReason(reason: String) {
                signals.trySend(Signal.Disconnected(reason))
            }

            override fun onCommandNotify(payload: ByteArray) {
                val text = payload.toString(Charsets.UTF_8)
                // These USB status strings are dropped outright and never reach the adapter.
                if (text == "YJJ_DEV&USB&RQS" || text == "YJJ_DEV&USB&0" || text == "YJJ_DEV&USB&1") {
                    return
                }
                // Clean space reports are swallowed; everything else goes to the protocol adapter.
                if (!text.startsWith("YJJ_DEV&SPA&") ||
                    text.contains('\u0000') ||
                    Mr20MessageParser.parse(text) !is Mr20Message.Space
                ) {
                    // Copied so later reuse of the payload buffer cannot change bytes already
                    // queued.
                    signals.trySend(Signal.Notify(payload.copyOf()))
                    return
                }
            }

            override fun onError(error: String) {
                signals.trySend(Signal.Disconnected(error))
            }
        }
    }
}

fun classifyMr20IdleEvidence(payload: ByteArray): Mr20IdleEvidence {
    val text = payload.toString(Charsets.UTF_8)
    // Only an exact status of zero means idle; any other value with this prefix is not idle.
    if (text == "YJJ_DEV&STE&0") {
        return Mr20IdleEvidence.IDLE
    }
    if (text.startsWith("YJJ_DEV&STE&")) {
        return Mr20IdleEvidence.NOT_IDLE
    }
    return Mr20IdleEvidence.INVALID
}

// Only a session with neither an expected scope nor a settled state waits the longer bootstrap period.
fun mr20CatalogPreflightQuietMs(
    hasExpectedScope: Boolean,
    sessionAlreadySettled: Boolean,
    bootstrapQuietMs: Long = 1500L,
    reentryQuietMs: Long = 100L,
): Long {
    if (!hasExpectedScope && !sessionAlreadySettled) {
        return bootstrapQuietMs
    }
    return reentryQuietMs
}
