package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeoutOrNull

class Mr20WifiImportTransport(

    private val platform: Mr20WifiPlatform,

        ) : Mr20ControllableImportTransport {

    private open class TransferFailure(

        message: String,

        val blocksHandoffContinuation: Boolean = false,

        val transferBlock: AutomaticImportStartFailure? = null,

            ) : IllegalStateException(message)

    inner class ActiveSession(

        @Volatile private var request: DeviceFileImportRequest,

        private val diagnostics: Mr20TransferDiagnostics,

        private val networkReleaseExpected: AtomicBoolean,

            ) {

    @Volatile
    private var file: ImportTaskFile? = null

    private var lease: Mr20WifiNetworkLease? = null

    private var hotspotBound: Boolean = false

    private var socket: Mr20WifiSocket? = null

    private var socketConnected: Boolean = false

    private var socketReader: Job? = null

    private var sinkSession: RecordingSink.Session? = null

    private var lastWifiState: Int? = null

    private var lastDiagnosticWifiState: Int? = null

    private var wifiOpened: Boolean = false

    var wificSent: Boolean = false

        private set

    private var wifiCloseConfirmed: Boolean = false

    private var localCleanupFailed: Boolean = false

    private var cleanupControlFailed: Boolean = false

    /**
     * A failed discard is logged and recorded, but the session is dropped anyway so a later call
     * does not retry it.
     */
    private fun discardUncommittedSink() {

        val current = sinkSession ?: return

        val cleaned = current.discardUncommitted()

        diagnostics.teardownStep(
            file = file,
            step = "discard_uncommitted_sink",
            elapsedMs = elapsedMs(),
            result = if (cleaned) TransferResult.SUCCESS else TransferResult.FAILURE,
            errorDiagnostic = if (cleaned) null else "sink_discard_failed",
        )

        if (!cleaned) {

            platform.log(
                error = true,
                message = "MR20 Wi-Fi 未提交临时文件回收失败: ${request.identity.toLogString()}",
            )

        }

        sinkSession = null

    }

    suspend fun closeDeviceWifiForCleanup(): Boolean {

        // Runs at most once per session: a repeat call returns the first outcome without sending
        // WIFIC again, so cleanup paths can call it freely.
        if (wificSent) return wifiCloseConfirmed

        wificSent = true

        val written = sendCleanupCommand("YJJ_BLE&WIFIC")

        diagnostics.teardownStep(
            file = file,
            step = "wific_write",
            elapsedMs = elapsedMs(),
            result = if (written) TransferResult.SUCCESS else TransferResult.FAILURE,
            errorDiagnostic = if (written) null else "wific_write_rejected",
        )

        wifiCloseConfirmed = if (written) {

            awaitCleanupControl("YJJ_DEV&WIFIC", 5_000L)

        } else {

            false

        }

        // Either a rejected write or a missing ack within 5 s counts as a failed cleanup control.
        if (!wifiCloseConfirmed) cleanupControlFailed = true

        diagnostics.teardownStep(
            file = file,
            step = "wific_ack",
            elapsedMs = elapsedMs(),
            result = if (wifiCloseConfirmed) TransferResult.SUCCESS else TransferResult.TIMEOUT,
            errorDiagnostic = if (wifiCloseConfirmed) null else "wific_ack_timeout",
        )

        return wifiCloseConfirmed

    }

    /**
     * True only when every local resource is released and no close ever failed.
     */
    fun recoveryLocalResourcesExited(): Boolean =

        !localCleanupFailed && socket == null && lease == null && socketReader == null

    suspend fun closeResidualWifiAfterSessionRestart() {

        writeCommand("WIFIS_RECOVERY", "YJJ_BLE&WIFIS")

        // Only states 1..3 can be closed explicitly; any other non-zero state is unrecoverable.
        when (val state = awaitWifiState()) {

            0 -> Unit

            in 1..3 -> {

                writeCommand("WIFIC_RECOVERY", "YJJ_BLE&WIFIC")

                awaitExactControl(

                    expected = "YJJ_DEV&WIFIC", timeoutMs = 5_000L,

                    allowNetworkLost = true,

                        )

                // A WIFIC ack alone is not enough; the device must also report its Wi-Fi closed
                // within 5 s, or the restart cannot continue.
                if (withTimeoutOrNull(5_000L) { waitForResidualWifiClosed() } != true) {

                    throw TransferFailure("device Wi-Fi did not close after session restart")

                }

            }

            else -> throw TransferFailure("device Wi-Fi state $state cannot recover after session restart")

        }

        // Clears the open/close flags so a later closeDeviceWifiForCleanup sends WIFIC again
        // instead of returning the stale result.
        wifiOpened = false

        wificSent = false

        wifiCloseConfirmed = false

        lastWifiState = 0L.toInt()

        lastDiagnosticWifiState = 0L.toInt()

    }

    suspend fun closeFileSocket() {

        val current = socket

        val closed = runCatching { current?.close() }.isSuccess

        socket = null

        socketConnected = false

        // The socket is closed before the reader job is cancelled, so a reader blocked on the
        // socket is released and cancelAndJoin can complete.
        socketReader?.cancelAndJoin()

        socketReader = null

        // Failures accumulate: once a close fails, localCleanupFailed stays true and
        // recoveryLocalResourcesExited keeps returning false.
        localCleanupFailed = localCleanupFailed || !closed

        if (current != null) {

            diagnostics.teardownStep(
                file = file,
                step = "socket_close",
                elapsedMs = elapsedMs(),
                result = if (closed) TransferResult.SUCCESS else TransferResult.FAILURE,
                errorDiagnostic = if (closed) null else "socket_close_failed",
            )

        }

        // Fields are reset and the teardown step is recorded before this check, so a failed close
        // still leaves the session with no socket.
        checkOrFail(closed, "file socket close failed")

    }

    suspend fun cleanupNetworkResources() {

        // Set first so the network loss that closing the lease causes is treated as expected
        // rather than as a transfer failure.
        networkReleaseExpected.set(true)

        val currentSocket = socket

        val socketClosed = runCatching { currentSocket?.close() }.isSuccess

        if (currentSocket != null) diagnostics.teardownStep(
            file = file,
            step = "socket_close",
            elapsedMs = elapsedMs(),
            result = if (socketClosed) TransferResult.SUCCESS else TransferResult.FAILURE,
            errorDiagnostic = if (socketClosed) null else "socket_close_failed",
                )

        socket = null

        socketConnected = false

        val currentLease = lease

        // Socket and lease each close inside runCatching, so a failure in one still lets the other
        // be released and the reader cancelled.
        val released = runCatching { currentLease?.close() }.isSuccess

        localCleanupFailed = localCleanupFailed || !socketClosed || !released

        if (currentLease != null) diagnostics.teardownStep(
            file = file,
            step = "network_lease_close",
            elapsedMs = elapsedMs(),
            result = if (released) TransferResult.SUCCESS else TransferResult.FAILURE,
            errorDiagnostic = if (released) null else "network_lease_close_failed",
                )

        lease = null

        hotspotBound = false

        socketReader?.cancelAndJoin()

        socketReader = null

    }

    suspend fun awaitQuiet() {

        val quiet = withTimeoutOrNull(2_000L) { waitForNotifyQuiet() }

        // Both a timeout (null) and a false result count as a noisy stream.
        if (quiet != true) throw TransferFailure("MR20 notify stream did not become quiet")

    }

    suspend fun awaitSteZero(allowNetworkLost: Boolean = false) {

        awaitControl(5_000L, allowNetworkLost) { body ->

            when {

                body == "YJJ_DEV&STE&0" -> true

                // Any STE state other than 0 means the device is recording, and handoff must not
                // continue.
                body.startsWith("YJJ_DEV&STE&") -> throw TransferFailure(

                    message = "MR20 device is recording", blocksHandoffContinuation = true,

                        )

                else -> null

            }

        }

    }

    suspend fun awaitWifiState(credentialOperationToken: Any? = null): Int {

        val state = awaitControl(10_000L, false, credentialOperationToken) { body ->

            when {

                // Only frames matching WIFI_STATE are parsed, so the text after the last '&' is
                // taken as the numeric state; other WIFIS frames are rejected as invalid.
                WIFI_STATE.matches(body) -> body.substringAfterLast('&').toInt()

                body.startsWith("YJJ_DEV&WIFIS&") -> throw TransferFailure(

                    message = "invalid WIFIS frame", blocksHandoffContinuation = true,

                        )

                else -> null

            }

        } as Int

        // Cached before it is published so the state held by the session matches what observers
        // receive.
        lastWifiState = state

        emitWifiState(state)

        publishTransferStatus(true)

        return state

    }

    }

}
