package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.log.TransferDiagnosticSink
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

// Imports recordings from an MR20 box over its Wi-Fi link, one transfer at a time.
internal class Mr20WifiImportTransport(
    private val platform: Mr20WifiPlatform,
    private val runtime: DeviceImportRuntimeLease,
    private val diagnosticSink: TransferDiagnosticSink? = null,
) : Mr20ControllableImportTransport {

    private var active: ActiveSession? = null
    private val activeLock = Any()

    override suspend fun startFromPreparedWifi(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
        prepared: Mr20PreparedWifi,
    ): DeviceImportStartResult {
        // A prepared link is usable only with a socket and no recorded loss; otherwise the request
        // is rejected without touching the control link.
        if (prepared.socket != null && !prepared.lost.get()) {
            return startInternal(request, sink, true, prepared)
        }
        return DeviceImportStartResult.Rejected("prepared TCP is unavailable")
    }

    private suspend fun startInternal(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
        taskAlreadyStarted: Boolean,
        prepared: Mr20PreparedWifi? = null,
    ): DeviceImportStartResult {
        // A request is rejected unless it targets an MR20, carries a catalog session epoch and
        // lists at least one file, each with a non-blank dir and name and a known catalog size of
        // zero or more; a null size counts as -1 and fails.
        if (request.identity.deviceType != DeviceType.MR20 || request.catalogSessionEpoch == null ||
            request.files.isEmpty() || request.files.any { it.dir.isBlank() || it.name.isBlank() || (it.catalogSizeBytes ?: -1L) < 0 }
        ) return DeviceImportStartResult.Rejected("MR20 Wi-Fi request is invalid")
        if (!runtime.isReady(request.identity)) return DeviceImportStartResult.Rejected("MR20 foreground host unavailable")
        val ble = platform.control() ?: return DeviceImportStartResult.Rejected("MR20 BleClient unavailable")
        // The control epoch must still equal the catalog epoch the file list came from, so a file
        // list from an earlier control session is refused.
        if (!platform.ownerCurrent(request.identity, null) || ble.currentSessionEpoch() != request.catalogSessionEpoch || !platform.controlReady()) {
            return DeviceImportStartResult.Rejected("MR20 active account/device/session gate is closed")
        }
        // Waits up to 5000 ms for audio notifications to be ready; a timeout rejects the start
        // rather than launching a session.
        val notifyReady = ble.awaitAudioNotifyReady(5000L)
        if (!notifyReady) return DeviceImportStartResult.Rejected("MR20 a1 notify is not ready")
        val newActive = ActiveSession(
            request = request,
            sink = sink,
            initialBle = ble,
            initialTransferIdentity = Mr20TransferIdentity(request.identity, ble.currentSessionEpoch()),
            taskAlreadyStarted = taskAlreadyStarted,
            prepared = prepared,
        )
        // The null check and the assignment share one lock, so two concurrent starts can never
        // both see no active session; the loser is rejected before launch, and the session built
        // for it is never launched.
        synchronized(activeLock) { if (active != null) return DeviceImportStartResult.Rejected("another MR20 Wi-Fi transfer is active"); active = newActive }
        newActive.launch()
        return DeviceImportStartResult.Accepted
    }
    override suspend fun cancel(identity: ImportTaskIdentity): Mr20CancelResult {
        // Only a session for the same task attempt can be cancelled; an identity from another
        // attempt gets NO_ACTIVE_TRANSFER.
        val session = synchronized(activeLock) { active?.takeIf { it.transferIdentity.task.sameAttempt(identity) } }
            ?: return Mr20CancelResult.NO_ACTIVE_TRANSFER
        // A refused cancel request is reported as COMMIT_IN_PROGRESS without waiting.
        if (!session.requestCancel()) return Mr20CancelResult.COMMIT_IN_PROGRESS
        // A decision that is false, or does not arrive within 15000 ms, is reported as
        // RECEIPT_UNKNOWN rather than CONFIRMED.
        return if (withTimeoutOrNull(15000L) { session.awaitCancelDecision() } == true) {
            Mr20CancelResult.CONFIRMED
        } else {
            Mr20CancelResult.RECEIPT_UNKNOWN
        }
    }

    override suspend fun pauseImport(
        identity: ImportTaskIdentity,
        markPaused: suspend () -> Boolean,
    ): Mr20CancelResult? {
        val session = synchronized(activeLock) { active?.takeIf { it.transferIdentity.task.sameAttempt(identity) } }
            ?: return null
        val request = Mr20BlePauseGate.Request {
            // The pause step is ignored once cancellation was requested or cancel no longer
            // applies, so markPaused is not called on a transfer that is already stopping.
            if (session.cancellationRequested.get() || !session.cancelApplicable()) {
                Mr20BlePauseGate.StepResult.IGNORED
            } else if (!markPaused()) {
                Mr20BlePauseGate.StepResult.FAILED
            } else {
                // The pause is delivered to the session as a state failure carrying a private
                // marker exception; the events channel is unlimited, so trySend does not fail for
                // lack of capacity.
                session.events.trySend(Mr20WifiImportTransport.WireEvent.StateFailure(Mr20WifiPauseReachedException()))
                Mr20BlePauseGate.StepResult.APPLIED
            }
        }
        // A null result means no pause was applied or confirmed, while RECEIPT_UNKNOWN means the
        // pause was applied but the end of the transfer was not seen in time.
        if (!session.requestPause(request)) return null
        if (!session.pauseGate.awaitDecision(request, 15000L)) return null
        // Only a Cancelled terminal outcome within 15000 ms confirms the pause; any other outcome
        // or a timeout is reported as RECEIPT_UNKNOWN.
        return if (withTimeoutOrNull(15000L) {
                session.awaitTerminalOutcome(15000L) is Mr20WifiTransferOutcome.Cancelled
            } == true) {
            Mr20CancelResult.CONFIRMED
        } else {
            Mr20CancelResult.RECEIPT_UNKNOWN
        }
    }

    override fun hasActiveTransfer(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) { active?.transferIdentity?.task?.sameAttempt(identity) == true }

    override fun hasAnyActiveTransfer(): Boolean = synchronized(activeLock) { active != null }

    private class Mr20WifiPauseReachedException : IOException("MR20 Wi-Fi pause accepted")

    /**
     * Per-transfer state for the single active session; it is created before the active slot is
     * claimed and launched only after the claim succeeds.
     */
    private inner class ActiveSession(
        @Volatile private var request: DeviceFileImportRequest,
        private val sink: RecordingSink,
        initialBle: Mr20WifiControl,
        initialTransferIdentity: Mr20TransferIdentity,
        private val taskAlreadyStarted: Boolean,
        private val prepared: Mr20PreparedWifi?,
    ) {
        var authoritativeLength = 0L
        private var bodyWriter: Mr20WifiResumableWriter? = null
        private var byteReconciled = false
        private var currentFileIndex = 0
        private var fileOpenFailureLogged = false
        private var hotspotBound = false
        private var keptPrefixBytes = 0L
        private var lastDiagnosticWifiState: Int? = null
        private var lastStatusAtMs = 0L
        private var lastWifiState: Int? = null
        private var markerSeen = false
        private var offSeen = false
        private var payloadComplete = false
        @Volatile private var pipe: Mr20WifiPipeScope? = null
        private var pollutedTeardownAttempted = false
        private var pollutedTeardownConfirmed = false
        var recoveryExitConfirmed = false
        var recoveryReserved = false
        var recoveryRestartFromZero = false
        private var requestOffsetBytes = 0L
        private var resumePoint: RecordingResumePoint? = null
        private var resumePreparation: RecordingWifiResumePreparation? = null
        var sinkRequest: RecordingSinkRequest? = null
        private var sinkSession: RecordingSink.Session? = null
        private var socketConnected = false
        private var socketReader: Job? = null
        private var socketRxBytes = 0L
        private var socketWriteFailures = 0L
        private var socketWrittenBytes = 0L
        var verifyingControlExit = false
        var verifyingOwnedContinuation = false
        private var wifiNegotiationInProgress = false
        var wificSent = false

        var events = Channel<WireEvent>(Channel.UNLIMITED)
        var ble: Mr20WifiControl = initialBle
        @Volatile var transferIdentity: Mr20TransferIdentity = initialTransferIdentity
        @Volatile private var file: ImportTaskFile = request.files.first()
        /**
         * requireNotNull holds because start validation rejects any file whose catalog size is
         * null.
         */
        private var stateMachine = Mr20WifiTransferStateMachine(requireNotNull(file.catalogSizeBytes))
        private var terminalArbiter = Mr20WifiTerminalArbiter()
        private var polluted = false
        val cancellationRequested = AtomicBoolean(false)
        // Reuses the prepared link's loss flag when there is one.
        private val networkLost = prepared?.lost ?: AtomicBoolean(false)
        private val controlLinkLost = AtomicBoolean(false)
        private val controlRecoveryAttempt = Mr20WifiControlRecoveryAttempt()
        private val continuityOwner = platform.continuityOwner(request.identity)
        private val initialOffsetSupported =
            Mr20WifiRecoveryPolicy.hasCurrentOffsetSource(platform.runtimeStatus(), initialTransferIdentity)
        private val startedAtMs = platform.nowMs()
        private var recoveryKeepVerifiedCheckpoint = false
        private var controlExitVerified = false
        private var cancelSettlementConfirmed = false
        private var handoffPreparationRecovery = false
        private var pendingRecovery: Mr20WifiRecoveryExit? = null
        private val cancelResult = CompletableDeferred<Boolean>()
        @Volatile private var submittedCredentialOperationToken: Any? = null
        private var lease: Mr20WifiNetworkLease? = prepared?.lease
        private var socket: Mr20WifiSocket? = prepared?.socket
        /**
         * The recovery notice is kept only when its file key matches the first file for this
         * device's MAC.
         */
        private var recoveryNotice: TransferRecoveryNotice? = request.recoveryNotice
            ?.takeIf { it.fileKey == file.key(request.identity.deviceMac) }
        val pauseGate = Mr20BlePauseGate()
        /**
         * A prepared link counts as Wi-Fi already opened and still pending handover to this
         * session.
         */
        private var wifiOpened = prepared != null
        private var preparedPending = prepared != null
        private var wifiCloseConfirmed = false
        @Volatile private var wSent = false
        private var shutSent = false
        private var networkGeneration = 0L
        private var ownedRecoveryFile: ImportTaskFile? = null
        private var cleanupControlFailed = false
        private val handoff = Mr20WifiHandoff(request, taskAlreadyStarted)
        private var yieldBleAfterControlRestore = false
        private var localCleanupFailed = false
        private var shutSettled = CompletableDeferred<Unit>()
        private val etaEstimator = BatchTransferEtaEstimator()
        private val diagnostics = Mr20TransferDiagnostics(request.identity, diagnosticSink, "wifi")
        private var wifiNegotiationStartedAtMs = startedAtMs
        private val networkReleaseExpected = AtomicBoolean(false)
    }
}
