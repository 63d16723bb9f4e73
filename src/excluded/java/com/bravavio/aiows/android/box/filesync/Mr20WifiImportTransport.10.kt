package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class Mr20WifiImportTransport(
    private val socketConnector: Mr20WifiSocketConnector,
    internal val platform: Mr20WifiPlatform,
) : Mr20ControllableImportTransport {

    open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null,
    ) : IllegalStateException(message)

    inner class ActiveSession(
        private val pauseGate: Mr20BlePauseGate,
        val diagnostics: Mr20TransferDiagnostics,
    ) {
        var authoritativeLength = 0L
        private var bodyWriter: Mr20WifiResumableWriter? = null
        private var byteReconciled = false
        var controlExitVerified = false
        private var currentFileIndex = 0
        private var fileOpenFailureLogged = false
        private var hotspotBound = false
        private var keptPrefixBytes = 0L
        private var markerSeen = false
        var networkGeneration = 0L
        private var offSeen = false
        private var payloadComplete = false
        @Volatile private var pipe: Mr20WifiPipeScope? = null
        private var requestOffsetBytes = 0L
        private var resumePoint: RecordingResumePoint? = null
        private var resumePreparation: RecordingWifiResumePreparation? = null
        var shutSent = false
        var sinkRequest: RecordingSinkRequest? = null
        private var sinkSession: RecordingSink.Session? = null
        private var socketConnected = false
        private var socketReader: Job? = null
        private var socketRxBytes = 0L
        private var socketWriteFailures = 0L
        private var socketWrittenBytes = 0L
        @Volatile var wSent = false
        var wifiCloseConfirmed = false
        private var wifiNegotiationInProgress = false
        var wificSent = false
        @Volatile private lateinit var request: DeviceFileImportRequest
        @Volatile lateinit var transferIdentity: Mr20TransferIdentity
        @Volatile lateinit var file: ImportTaskFile
        lateinit var stateMachine: Mr20WifiTransferStateMachine
        private lateinit var terminalArbiter: Mr20WifiTerminalArbiter
        val cancellationRequested = AtomicBoolean(false)
        val networkLost = AtomicBoolean(false)
        val controlLinkLost = AtomicBoolean(false)
        var lease: Mr20WifiNetworkLease? = null
        private var socket: Mr20WifiSocket? = null
        private var recoveryNotice: TransferRecoveryNotice? = null
        private var wifiOpened = false
        lateinit var shutSettled: CompletableDeferred<Unit>
        private var wifiNegotiationStartedAtMs = 0L
        val networkReleaseExpected = AtomicBoolean(false)

        /**
         * Clears all per-file progress so nothing from the previous file leaks into this one;
         * catalogSizeBytes must be non-null or this throws.
         */
        private fun resetForFile(index: Int, nextFile: ImportTaskFile) {
            currentFileIndex = index
            file = nextFile
            val recoveryNotice = request.recoveryNotice
            // A recovery notice only applies to the file it was recorded for.
            this.recoveryNotice = recoveryNotice?.takeIf { it.fileKey == file.key(request.identity.deviceMac) }
            stateMachine = Mr20WifiTransferStateMachine(requireNotNull(file.catalogSizeBytes))
            // A new arbiter per file, so a cancellation claimed for one file is not carried into
            // the next.
            terminalArbiter = Mr20WifiTerminalArbiter()
            socketReader = null
            sinkSession = null
            sinkRequest = null
            resumePoint = null
            resumePreparation = null
            bodyWriter = null
            requestOffsetBytes = 0L
            keptPrefixBytes = 0L
            wSent = false
            payloadComplete = false
            shutSent = false
            // A fresh deferred per file, because a completed CompletableDeferred cannot be
            // completed again.
            shutSettled = CompletableDeferred()
            authoritativeLength = 0L
            socketRxBytes = 0L
            socketWrittenBytes = 0L
            socketWriteFailures = 0L
            byteReconciled = false
            markerSeen = false
            offSeen = false
            fileOpenFailureLogged = false
            controlExitVerified = false
            pipe = Mr20WifiPipeScope(
                nextFile,
                getFirstBatchFileIndex() + index + 1,
                Mr20WifiPipeProbe(clock = platform::nowMs),
            )
        }

        suspend fun prepareWifi() {
            // These flags belong to one Wi-Fi negotiation, so they are cleared on every attempt,
            // unlike the per-file state cleared in resetForFile.
            wificSent = false
            wifiCloseConfirmed = false
            wifiOpened = false
            networkLost.set(false)
            wifiNegotiationStartedAtMs = platform.nowMs()
            wifiNegotiationInProgress = true
            networkReleaseExpected.set(false)
            diagnostics.wifiNegotiation(file, "query_initial_state", wifiElapsedMs(), TransferResult.START)
            writeCommand("WIFIS_INITIAL", "YJJ_BLE&WIFIS")
            // The device must report Wi-Fi state 0 before WIFIO is sent; any other state means a
            // session was left open and the transfer stops.
            checkOrFail(awaitWifiState() == 0, "MR20 Wi-Fi session was not independently closed")
            readFreshCredentialsAndRepairIfProven()
            writeCommand("WIFIO", "YJJ_BLE&WIFIO")
            // Set before the ack arrives, so a timeout or failure after the WIFIO write still
            // counts as an opened session for teardown.
            wifiOpened = true
            awaitExactControl("YJJ_DEV&WIFIO", 10_000L)
            diagnostics.wifiNegotiation(file, "ap_open_ack", wifiElapsedMs(), TransferResult.SUCCESS)
            // A null from the timeout means no non-zero state was seen within 20 seconds.
            withTimeoutOrNull(20_000L) { awaitWifiState() != 0 }
                ?: throw TransferFailure("device Wi-Fi opening timeout")
            writeCommand("WIFI_INFO", "YJJ_BLE&WIFI")
            val credentials = awaitCredentials()
            diagnostics.wifiNegotiation(file, "credentials_received", wifiElapsedMs(), TransferResult.SUCCESS)
            checkResult(stateMachine.onDeviceWifiOpened(transferIdentity))
            val networkResult = awaitNetworkApproval(credentials)
            val available = networkResult as? Mr20WifiNetworkResult.Available
            if (available == null) {
                diagnostics.wifiNegotiation(
                    file,
                    "network_unavailable",
                    wifiElapsedMs(),
                    TransferResult.FAILURE,
                    "network_unavailable",
                )
                throw TransferFailure("specified Wi-Fi Network was unavailable or approval was cancelled")
            }
            // Set only after the approved network is Available; any other result throws first and
            // leaves the hotspot unbound.
            hotspotBound = true
            diagnostics.hotspotBound(file, networkGeneration, true, false)
            diagnostics.wifiNegotiation(file, "network_available", wifiElapsedMs(), TransferResult.SUCCESS)
            publishTransferStatus(true)
            platform.log(false, "MR20 Wi-Fi \u6307\u5b9a Network \u5df2\u53d6\u5f97: elapsed=${elapsedMs()}ms")
            // Each stage is reported to the state machine only after it has happened, in this
            // fixed order: device Wi-Fi open, network available, device connected, socket
            // connected.
            checkResult(stateMachine.onNetworkAvailable(transferIdentity))
            awaitDeviceConnected()
            checkResult(stateMachine.onDeviceConnected(transferIdentity))
            connectFileSocket()
            checkResult(stateMachine.onSocketConnected(transferIdentity))
            // Left true on every failure path above, so an aborted negotiation still shows as in
            // progress.
            wifiNegotiationInProgress = false
        }

        suspend fun connectFileSocket() {
            // A new socket is only opened once the previous socket and its reader for this session
            // have been cleared.
            checkOrFail(socket == null && socketReader == null, "previous file socket has not exited")
            val lease = this.lease
                ?: throw TransferFailure("specified Wi-Fi Network lease was not adopted")
            // Returns the reason to abort the connect attempt, or null while it may go on.
            val result = socketConnector.connect(lease) {
                // Checked in priority order: a cancel request, a claimed cancellation or a pending
                // pause wins over a lost network, which wins over a lost control link, so the
                // reported reason names the most deliberate cause.
                when {
                    cancellationRequested.get() || terminalArbiter.cancellationClaimed() ||
                        pauseGate.hasPendingRequest() -> "cancelled"
                    networkLost.get() -> "network_lost"
                    controlLinkLost.get() -> "control_link_lost"
                    else -> try {
                        ensureEnvironmentCurrent()
                        null
                    } catch (failure: TransferFailure) {
                        failure.message ?: "environment_changed"
                    }
                }
            }
            val connected = result as? Mr20WifiConnectResult.Connected
            if (connected == null) {
                // Any result other than Connected is treated as Failed; the cast throws if the
                // connector returns a third kind.
                val failed = result as Mr20WifiConnectResult.Failed
                diagnostics.socketConnected(
                    file,
                    networkGeneration,
                    wifiElapsedMs(),
                    failed.attempts,
                    TransferResult.FAILURE,
                    failed.reason,
                )
                throw TransferFailure(failed.reason)
            }
            socket = connected.socket
            socketConnected = true
            publishTransferStatus(true)
            platform.log(
                false,
                "MR20 Wi-Fi socket \u5df2\u8fde\u63a5: attempts=${connected.attempts} elapsed=${elapsedMs()}ms",
            )
            diagnostics.socketConnected(
                file,
                networkGeneration,
                wifiElapsedMs(),
                connected.attempts,
                TransferResult.SUCCESS,
            )
            // The connect call can return Connected after a cancel or environment change landed
            // late; both are checked again before the socket is used.
            throwIfCancellationRequested()
            ensureEnvironmentCurrent()
        }

        private suspend fun awaitNetworkApproval(credentials: Mr20WifiCredentials): Mr20WifiNetworkResult =
            coroutineScope {
                platform.requestNetwork(credentials)
            }

        suspend fun awaitDeviceConnected() {
            // Waits for the device to report state 1; a timeout gives null and any other state
            // gives false, and both fail the same way.
            val ready = withTimeoutOrNull(30_000L) { awaitWifiState(1) == 1 }
            if (ready != true) throw TransferFailure("WIFIS=1 not observed")
        }
    }
}
