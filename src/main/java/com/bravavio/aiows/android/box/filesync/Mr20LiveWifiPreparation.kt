/*
 * Moves the MR20 from its BLE command channel onto a Wi-Fi link by sending text commands and
 * matching the device's text replies. prepareMr20WifiWhileBleReceives checks the status, opens the
 * hotspot, polls until it is ready, reads the credentials, acquires a phone network and polls
 * again until the device reports it connected. It then hands the lease and a hotspot-closing
 * action to Mr20PreparedWifi. connectMr20PreparedWifiWhileBle attaches a socket to that result,
 * and releaseMr20PreparedWifiBeforeBle tears it down through a temporary listener tap. Each write
 * goes through writeGuardedOnce, and a reply counts only after that write's submitted callback has
 * run.
 */
package com.bravavio.aiows.android.box.filesync

import android.bluetooth.BluetoothGatt

import com.ralsanix.ai.box.sdk.ble.BleClient

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Opens the MR20 hotspot over the live BLE command channel, reads its credentials and requests the
 * phone network for it. Returns null when the source stops being current or any step fails; the
 * hotspot is then closed again if it was opened.
 */
internal suspend fun prepareMr20WifiWhileBleReceives(
    source: Mr20LiveBleSource,
    control: Mr20WifiControl,
    gateway: Mr20WifiNetworkGateway,
    admitted: () -> Boolean,
    ownerCurrent: () -> Boolean,
    controlTimeoutMs: Long = 10_000L,
    openingTimeoutMs: Long = 20_000L,
    networkTimeoutMs: Long = 45_000L,
    pollMs: Long = 200L,
    onStage: (String) -> Unit = {}
): Mr20PreparedWifi? {
    // The session-epoch comparison ties every step to the BLE session the source was created on.
    // If any of the four checks fails, the current command wait and every polling loop ends.
    fun isCurrent(): Boolean =
        admitted() && source.isCurrent && ownerCurrent() && control.currentSessionEpoch() == source.sessionEpoch

    // Holds the acquired lease until handoff. The outer finally closes whatever is still here.
    var retained: Mr20WifiNetworkLease? = null
    // Set by the gateway's loss callback. It is shared with the returned Mr20PreparedWifi, so
    // later stages also see a network loss.
    val lost = AtomicBoolean(false)
    // Runs under NonCancellable so the STE exchange still happens after the caller is cancelled.
    // Its guard is ownerCurrent plus the epoch, not admitted or source.isCurrent, so cleanup can
    // proceed after the source stops being current.
    val closeHotspot: suspend () -> Unit = {
        withContext(NonCancellable) {
            prepareCleanupReply(
                source = source,
                control = control,
                timeoutMs = controlTimeoutMs,
                guard = ownerCurrent,
                pollMs = pollMs,
                sendText = "YJJ_BLE&STE",
                expected = "YJJ_DEV&STE&0"
            )
        }
    }
    var handedOff = false
    var hotspotOpened = false

    try {
        // Anything other than exactly "YJJ_DEV&WIFIS&0" returns null, including a timeout or a
        // rejected write. At that point hotspotOpened is still false, so no STE is sent.
        val status = prepareCommand(
            source = source,
            control = control,
            timeoutMs = controlTimeoutMs,
            isCurrent = ::isCurrent,
            pollMs = pollMs,
            sendText = "YJJ_BLE&WIFIS",
            replyPrefix = "YJJ_DEV&WIFIS&"
        )
        if (status != "YJJ_DEV&WIFIS&0") return null

        onStage("live_ble_preparing_ap")
        source.preparationExitConfirmed = false
        // Set before WIFIO is sent, so a failure or cancellation during the open command still
        // triggers STE cleanup in the finally.
        hotspotOpened = true
        // source.hotspotOpened is set only once the write is actually submitted. The prefix match
        // accepts longer replies, but the next check requires the exact text.
        val open = prepareCommand(
            source = source,
            control = control,
            timeoutMs = controlTimeoutMs,
            isCurrent = ::isCurrent,
            pollMs = pollMs,
            sendText = "YJJ_BLE&WIFIO",
            replyPrefix = "YJJ_DEV&WIFIO",
            onSubmitted = { source.hotspotOpened = true }
        )
        if (open != "YJJ_DEV&WIFIO") return null

        // Each round waits pollMs and then asks for status. A reply ending in 2 finishes the loop,
        // 3 keeps polling, and anything else, including null, fails. At the defaults of 20000 ms
        // and 200 ms, that is at most 100 rounds even if every reply came instantly.
        val opened = withTimeoutOrNull(openingTimeoutMs) {
            while (true) {
                if (!isCurrent()) return@withTimeoutOrNull false
                delay(pollMs)
                when (prepareCommand(
                    source = source,
                    control = control,
                    timeoutMs = controlTimeoutMs,
                    isCurrent = ::isCurrent,
                    pollMs = pollMs,
                    sendText = "YJJ_BLE&WIFIS",
                    replyPrefix = "YJJ_DEV&WIFIS&"
                )) {
                    "YJJ_DEV&WIFIS&2" -> return@withTimeoutOrNull true
                    "YJJ_DEV&WIFIS&3" -> Unit
                    else -> return@withTimeoutOrNull false
                }
            }
        }
        if (opened != true) return null
        onStage("live_ble_ap_ready")

        // The prefix "YJJ_DEV&WIFI&" does not match status replies, because those have S after
        // WIFI rather than &.
        val credentialsText = prepareCommand(
            source = source,
            control = control,
            timeoutMs = controlTimeoutMs,
            isCurrent = ::isCurrent,
            pollMs = pollMs,
            sendText = "YJJ_BLE&WIFI",
            replyPrefix = "YJJ_DEV&WIFI&"
        ) ?: return null
        val credentials = parseMr20WifiCredentials(credentialsText) ?: return null

        // coroutineScope keeps the async acquisition inside this block, so it is finished or
        // cancelled before the code moves on.
        val request = coroutineScope {
            onStage("live_ble_network_requested")
            val pending = async { gateway.acquire(credentials) { lost.set(true) } }
            try {
                // Each round waits at most pollMs for the acquisition. That way a loss or a source
                // change is noticed within roughly one pollMs instead of only at networkTimeoutMs.
                val result = withTimeoutOrNull(networkTimeoutMs) {
                    while (true) {
                        if (lost.get()) return@withTimeoutOrNull null
                        val delivered = withTimeoutOrNull(pollMs) { pending.await() }
                        if (delivered != null) return@withTimeoutOrNull delivered
                        if (!isCurrent()) return@withTimeoutOrNull null
                    }
                }
                // Only an Available result keeps its lease; every other result leaves retained
                // null.
                retained = (result as? Mr20WifiNetworkResult.Available)?.lease
                result
            } finally {
                withContext(NonCancellable) {
                    // A lease delivered after the wait ended is not kept.
                    pending.cancel()
                    // runCatching absorbs the cancellation from await. The identity check keeps
                    // the lease already stored in retained from being closed twice.
                    val late = runCatching { pending.await() }.getOrNull() as? Mr20WifiNetworkResult.Available
                    if (late != null && late.lease !== retained) late.lease.close()
                }
            }
        }
        // Re-checked after the scope ends, because loss or staleness may have arrived while the
        // lease was being recorded.
        if (request !is Mr20WifiNetworkResult.Available || !isCurrent() || lost.get()) return null
        onStage("live_ble_network_available")

        // Here a reply ending in 1 counts as success, and 2 or 3 wait pollMs before asking again.
        // A missing reply fails immediately via the elvis.
        val connected = withTimeoutOrNull(openingTimeoutMs) {
            while (true) {
                if (!isCurrent() || lost.get()) return@withTimeoutOrNull false
                when (prepareCommand(
                    source = source,
                    control = control,
                    timeoutMs = controlTimeoutMs,
                    isCurrent = ::isCurrent,
                    pollMs = pollMs,
                    sendText = "YJJ_BLE&WIFIS",
                    replyPrefix = "YJJ_DEV&WIFIS&"
                ) ?: return@withTimeoutOrNull false) {
                    "YJJ_DEV&WIFIS&1" -> return@withTimeoutOrNull true
                    "YJJ_DEV&WIFIS&2",
                    "YJJ_DEV&WIFIS&3" -> delay(pollMs)
                    else -> return@withTimeoutOrNull false
                }
            }
        }
        if (connected != true || !isCurrent()) return null

        // retained is cleared before the finally runs, so the lease passed to Mr20PreparedWifi is
        // not closed here.
        val lease = retained ?: return null
        retained = null
        // handedOff stops the finally from setting failedWhileCurrent. That flag is set only on a
        // non-handoff exit while the source is still current, so a source change is not recorded
        // as a failure.
        handedOff = true
        // Cleared so the finally does not close the hotspot; the returned closeHotspot now owns
        // that step.
        hotspotOpened = false
        onStage("live_ble_network_ready")
        return Mr20PreparedWifi(lease, lost, closeHotspot)
    } finally {
        // Once handed off, the prepared result owns the lease and the hotspot.
        if (!handedOff && isCurrent()) source.failedWhileCurrent = true
        // The lease is closed before the hotspot cleanup command is sent.
        retained?.close()
        if (hotspotOpened) closeHotspot()
    }
}

/**
 * Closes the prepared socket and asks the device to close Wi-Fi and end the hotspot over the BLE
 * tap. The local lease is always released; returns true only when every step was confirmed.
 */
internal suspend fun releaseMr20PreparedWifiBeforeBle(
    control: Mr20WifiControl,
    prepared: Mr20PreparedWifi,
    admitted: () -> Boolean,
    timeoutMs: Long = 5_000L,
    quietMs: Long = 300L
): Boolean {
    // UNLIMITED capacity means trySend in the listener never fails because the channel is full.
    val replies = Channel<String>(Channel.UNLIMITED)
    val failed = AtomicBoolean(false)
    // A disconnect, an audio notify, an unsuccessful write or an error marks the release as
    // failed. That makes isCurrent false and ends any pending confirm early.
    val tap = object : BleClient.Listener {
        override fun onConnected(gatt: BluetoothGatt) = Unit
        override fun onServicesReady() = Unit
        override fun onDisconnected() {
            failed.set(true)
        }

        override fun onDisconnectedWithReason(reason: String) {
            failed.set(true)
        }

        override fun onCommandNotify(payload: ByteArray) {
            replies.trySend(String(payload, Charsets.UTF_8))
        }

        override fun onAudioNotify(payload: ByteArray) {
            failed.set(true)
        }

        override fun onWriteComplete(success: Boolean) {
            if (!success) failed.set(true)
        }

        override fun onError(error: String) {
            failed.set(true)
        }
    }

    fun isCurrent(): Boolean = admitted() && !failed.get()

    // Drains earlier replies, writes once, then polls every 50 ms for the exact expected reply. It
    // returns false on timeout or failure.
    suspend fun confirm(sendText: String, expected: String): Boolean {
        if (!isCurrent()) return false
        while (replies.tryReceive().isSuccess) Unit
        val submitted = AtomicBoolean(false)
        val accepted = control.writeGuardedOnce(
            bytes = sendText.toByteArray(Charsets.UTF_8),
            guard = ::isCurrent,
            rejected = { failed.set(true) },
            submitted = { submitted.set(true) }
        )
        if (!accepted) return false
        return withTimeoutOrNull(timeoutMs) {
            while (true) {
                if (!isCurrent()) return@withTimeoutOrNull false
                val reply = withTimeoutOrNull(50L) { replies.receiveCatching().getOrNull() }
                if (submitted.get() && reply == expected) return@withTimeoutOrNull true
            }
        } == true
    }

    // If not admitted at the start, only the local lease is released and no commands are sent.
    if (!isCurrent()) {
        prepared.releaseLocalLease()
        return false
    }
    // The tap is installed before any command is written, so command replies reach the replies
    // channel.
    control.setFileTransferTap(tap)
    try {
        // The socket result is recorded, but the device commands are sent whether or not the close
        // succeeded.
        val socketClosed = prepared.closePreparedSocket()
        // The && short-circuits, so if WIFIC is not confirmed, neither the status check nor STE is
        // sent.
        val cleaned = confirm("YJJ_BLE&WIFIC", "YJJ_DEV&WIFIC") &&
            confirm("YJJ_BLE&WIFIS", "YJJ_DEV&WIFIS&0") &&
            confirm("YJJ_BLE&STE", "YJJ_DEV&STE&0")
        // The quiet delay is applied only after all three confirmations succeed.
        if (cleaned) delay(quietMs)
        return socketClosed && cleaned && isCurrent()
    } finally {
        // Runs on every exit, including cancellation. The tap is cleared only if this call still
        // owns it, and the lease is released even after a failure.
        control.clearFileTransferTapIfOwned(tap)
        replies.close()
        prepared.releaseLocalLease()
    }
}

private suspend fun prepareCleanupReply(
    source: Mr20LiveBleSource,
    control: Mr20WifiControl,
    timeoutMs: Long,
    guard: () -> Boolean,
    pollMs: Long,
    sendText: String,
    expected: String
): Boolean {
    // Drains before the guard check, so queued replies are discarded even when nothing is sent.
    while (source.controls.tryReceive().isSuccess) Unit
    // Combines the caller's guard with the epoch match. Both the write and the reply wait use it.
    val exactSource = { guard() && control.currentSessionEpoch() == source.sessionEpoch }
    val submitted = AtomicBoolean(false)
    if (!exactSource()) return false
    val accepted = control.writeGuardedOnce(
        bytes = sendText.toByteArray(Charsets.UTF_8),
        guard = exactSource,
        rejected = {},
        submitted = { submitted.set(true) }
    )
    if (!accepted) return false
    return withTimeoutOrNull(timeoutMs) {
        while (true) {
            if (!exactSource()) return@withTimeoutOrNull false
            val reply = withTimeoutOrNull(pollMs) { source.controls.receiveCatching().getOrNull() }
            if (submitted.get() && reply == expected) return@withTimeoutOrNull true
        }
    } == true
}

/**
 * Returns the first reply that starts with replyPrefix after the write is submitted. It returns
 * null when not current, when the write is not accepted, or on timeout. Replies read before
 * submission are consumed and dropped.
 */
private suspend fun prepareCommand(
    source: Mr20LiveBleSource,
    control: Mr20WifiControl,
    timeoutMs: Long,
    isCurrent: () -> Boolean,
    pollMs: Long,
    sendText: String,
    replyPrefix: String,
    onSubmitted: () -> Unit = {}
): String? {
    if (!isCurrent()) return null
    // Clears replies to earlier commands so they cannot be taken for this one.
    while (source.controls.tryReceive().isSuccess) Unit
    val submitted = AtomicBoolean(false)
    val accepted = control.writeGuardedOnce(
        bytes = sendText.toByteArray(Charsets.UTF_8),
        guard = isCurrent,
        rejected = {},
        submitted = {
            submitted.set(true)
            onSubmitted()
        }
    )
    if (!accepted) return null
    return withTimeoutOrNull(timeoutMs) {
        while (true) {
            if (!isCurrent()) return@withTimeoutOrNull null
            val reply = withTimeoutOrNull(pollMs) { source.controls.receiveCatching().getOrNull() }
            if (submitted.get() && reply != null && reply.startsWith(replyPrefix)) return@withTimeoutOrNull reply
        }
        @Suppress("UNREACHABLE_CODE")
        null
    }
}

/**
 * On success the connected socket is adopted by [prepared]; it is not closed here.
 */
internal suspend fun connectMr20PreparedWifiWhileBle(
    prepared: Mr20PreparedWifi,
    connector: Mr20WifiSocketConnector,
    current: () -> Boolean
): Boolean {
    // The lambda yields a reason string once the source is no longer current or the network was
    // lost, and null otherwise.
    val result = connector.connect(prepared.lease) {
        when {
            !current() -> "BLE source changed before Wi-Fi takeover"
            prepared.lost.get() -> "prepared network lost"
            else -> null
        }
    }
    // A result other than Connected returns false without adopting anything.
    val socket = (result as? Mr20WifiConnectResult.Connected)?.socket ?: return false
    // The socket is adopted before the final check, so prepared owns it even when this returns
    // false.
    prepared.adoptSocket(socket)
    return current() && !prepared.lost.get()
}
