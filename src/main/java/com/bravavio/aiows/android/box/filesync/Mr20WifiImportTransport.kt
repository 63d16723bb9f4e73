/*
 * Imports MR20 recordings over the device's Wi-Fi hotspot, with BLE as the command channel. A
 * start call validates the request and its gates, installs a single ActiveSession in `active`
 * under activeLock and launches runSession on the scope. runTransfer then negotiates Wi-Fi, or
 * adopts a prepared hotspot and socket, and for each file sends W, reads the body through a socket
 * reader into a resumable sink writer and commits it. BLE notifications, socket reads, network
 * loss, cancel and pause all reach the session as WireEvents on one unlimited channel, and each
 * wait drains that channel and rejects events stamped with another transfer identity. Cancel,
 * pause and commit race through a per-file terminal arbiter and the pause gate, and runSession's
 * finally always releases the tap, busy flag, channel and active slot.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.bluetooth.BluetoothGatt
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceProfileRegistry
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.Mr20DeviceProtocol
import com.bravavio.aiows.android.box.filesync.lab.TransferTrace
import com.bravavio.aiows.android.common.log.DeviceTransferDiagnosticLog
import com.bravavio.aiows.android.common.log.TransferDiagnosticSink
import com.bravavio.aiows.android.common.log.TransferResult
import com.ralsanix.ai.box.sdk.ble.BleClient
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull


/**
 * The whole control line must match this pattern for classifyMr20WifiAwaitingLengthControl to
 * return a Length.
 */
private val MR20_WIFI_W_LENGTH = Regex("")

/** Classifies a control line received while the transfer awaits the file length. */
internal fun classifyMr20WifiAwaitingLengthControl(text: String): Mr20WifiAwaitingLengthControl =
    when {
        // OFF is tested first, so an OFF line is never taken for a length; for a matching line the
        // length is the text after the last '&', passed on as an unconverted string.
        text == "YJJ_DEV&OFF" -> Mr20WifiAwaitingLengthControl.Off
        MR20_WIFI_W_LENGTH.matches(text) ->
            Mr20WifiAwaitingLengthControl.Length(text.substringAfterLast('&'))
        text.startsWith("") ->
            Mr20WifiAwaitingLengthControl.InvalidLength
        else -> Mr20WifiAwaitingLengthControl.Other
    }

/** Classifies the control line and invokes [onOff] when the device reports OFF. */
internal fun routeMr20WifiAwaitingLengthControl(
    text: String,
    onOff: () -> Unit,
): Mr20WifiAwaitingLengthControl =
    classifyMr20WifiAwaitingLengthControl(text).also {
        // The callback runs only for Off and only after classification, and the classification is
        // returned in every case so the caller can still branch on it.
        if (it == Mr20WifiAwaitingLengthControl.Off) onOff()
    }

/** True when W was sent but no authoritative length has been established yet. */
internal fun isMr20WifiFileOpenFailureWindow(
    wSent: Boolean,
    authoritativeLength: Long,
    state: Mr20WifiTransferState,
): Boolean =
    wSent && authoritativeLength == 0L &&
        (
            state is Mr20WifiTransferState.AwaitingLength ||
                state is Mr20WifiTransferState.Receiving && state.authoritativeLength == 0L
            )

/** Returns the version when it has the expected tag format, otherwise "unknown". */
internal fun recoveryVersionTag(version: String?): String =
    version?.takeIf { it.matches(Regex("")) } ?: "unknown"

/**
 * Parses a WIFI credential tuple; the password must be 8 to 63 printable ASCII characters
 * (0x20-0x7E).
 */
internal fun parseMr20WifiCredentials(text: String): Mr20WifiCredentials? {
    val parts = text.split(*charArrayOf())
    // Only a tuple of exactly four fields is considered, with the literal WIFI in the second field
    // and a third field accepted either by its prefix or by
    // DeviceProfileRegistry.supportsBrandedBondName.
    return if (
        parts.size == 4 &&
            parts[0] == "" &&
            parts[1] == "WIFI" &&
            (parts[2].startsWith("") || DeviceProfileRegistry.supportsBrandedBondName(parts[2]))
    ) {
        val passLength = parts[3].length
        // The password rule from the KDoc: a 7-character password, a 64-character one, or one
        // containing a tab all yield null, which is exactly the tuple
        // hasInvalidMr20WifiPasswordEvidence reports as invalid.
        if (passLength !in 8..63 || parts[3].any { it.code !in 0x20..0x7E }) {
            null
        } else {
            // The third field and the checked password become the credentials.
            Mr20WifiCredentials(parts[2], parts[3])
        }
    } else null
}

/** Returns true only for a WIFI credential tuple whose password is malformed. */
internal fun hasInvalidMr20WifiPasswordEvidence(text: String): Boolean {
    val parts = text.split(*charArrayOf())
    // The same tuple checks as parseMr20WifiCredentials, so a line that is not a WIFI tuple at all
    // gives false; only a well-formed tuple can be evidence.
    if (
        parts.size != 4 ||
            parts[0] != "" ||
            parts[1] != "WIFI" ||
            (!parts[2].startsWith("") && !DeviceProfileRegistry.supportsBrandedBondName(parts[2]))
    ) return false
    val passLength = parts[3].length
    // The inverse of the parser's password rule; a 64-character password, or one with a character
    // below 0x20, returns true.
    return passLength !in 8..63 || parts[3].any { it.code !in 0x20..0x7E }
}

/** A network callback is current only when both its attempt identity and generation match. */
internal fun isCurrentMr20WifiNetworkCallback(
    callbackIdentity: Mr20TransferIdentity,
    callbackGeneration: Long,
    activeIdentity: Mr20TransferIdentity,
    activeGeneration: Long,
): Boolean = callbackIdentity.sameAttempt(activeIdentity) && callbackGeneration == activeGeneration

/**
 * A null context works only when networkGateway and platform are both supplied, because their
 * defaults call requireNotNull(context); without a context, repairContext is null and
 * consumeWifiRepair always refuses.
 */
internal class Mr20WifiImportTransport(
    context: Context?,
    private val lifecycle: Mr20ImportLifecycle,
    private val networkGateway: Mr20WifiNetworkGateway = AndroidMr20WifiNetworkGateway(
        requireNotNull(context),
    ),
    private val socketConnector: Mr20WifiSocketConnector = Mr20WifiSocketConnector(
        AndroidMr20WifiSocketDialer(),
    ),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val diagnosticSink: TransferDiagnosticSink = DeviceTransferDiagnosticLog,
    private val onRecoveryExited: suspend (Mr20WifiRecoveryExit) -> Unit = {},
    private val platform: Mr20WifiPlatform = AndroidMr20WifiPlatform(requireNotNull(context)),
    private val runtime: DeviceImportRuntimeLease = FileSyncService.deviceImportRuntime,
    private val ownedContinuationAdmitted: (DeviceFileImportRequest, ImportTaskFile) -> Boolean =
        { _, _ -> false },
) : Mr20ControllableImportTransport {


    // The one in-flight session. It is read and written only under activeLock, set by
    // startInternal and cleared by runSession's finally only while it still holds that same
    // session.
    private var active: ActiveSession? = null

    // The application context is used only for the Wi-Fi repair budget.
    private val repairContext = context?.applicationContext

    private val activeLock = Any()


    // The repair budget is only spent while the current control session still belongs to
    // this task's device, account and transport epoch.
    private fun consumeWifiRepair(identity: ImportTaskIdentity, sessionEpoch: Long): Boolean {
        // Without a context there is no repair budget to spend.
        val repairContext = repairContext ?: return false
        val session: DeviceSession = BleDeviceManager.getInstance(repairContext)
            .currentDeviceControlSession() ?: return false
        // All four must match: device type, MAC compared case-insensitively, the session's
        // transport epoch against sessionEpoch, and the account epoch; any mismatch returns false
        // without touching the budget.
        if (session.ref.type == identity.deviceType &&
            session.ref.normalizedMac.equals(identity.deviceMac, ignoreCase = true) &&
            session.transportEpoch == sessionEpoch &&
            session.accountEpoch == identity.accountEpoch
        ) {
            return DeviceWifiRepairBudget.consume(repairContext, identity, session)
        }
        return false
    }


    // A plain start passes taskAlreadyStarted false, so every file gets its own
    // lifecycle.onStarted call and no resume is restricted to a trusted prefix.
    override suspend fun start(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
    ): DeviceImportStartResult = startInternal(request, sink, false)


    // The task counts as already started, so its first file skips onStarted, and its resume is
    // inspected with trustedOnlyForUpgrade.
    override suspend fun startFromWifiUpgrade(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
    ): DeviceImportStartResult = startInternal(request, sink, true)


    override suspend fun startFromPreparedWifi(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
        prepared: Mr20PreparedWifi,
    ): DeviceImportStartResult {
        // A prepared link is adopted only with a socket and a clear loss flag; the session then
        // reuses its lease, socket and loss flag and skips Wi-Fi negotiation for the first file.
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
        // Rejects non-MR20 devices, a request without a catalog epoch, an empty file list, and any
        // file with a blank dir or name or a missing or negative catalog size. ActiveSession
        // relies on files.first() and a non-null catalog size.
        if (request.identity.deviceType != DeviceType.MR20 || request.catalogSessionEpoch == null ||
            request.files.isEmpty() || request.files.any { it.dir.isBlank() || it.name.isBlank() || (it.catalogSizeBytes ?: -1L) < 0 }
        ) return DeviceImportStartResult.Rejected("MR20 Wi-Fi request is invalid")
        if (!runtime.isReady(request.identity)) return DeviceImportStartResult.Rejected("MR20 foreground host unavailable")
        val ble = platform.control() ?: return DeviceImportStartResult.Rejected("MR20 BleClient unavailable")
        // The BLE session epoch must still equal the epoch in which the catalog was read; a
        // reconnect between listing and import changes the epoch, and the request is rejected.
        if (!platform.ownerCurrent(request.identity, null) || ble.currentSessionEpoch() != request.catalogSessionEpoch || !platform.controlReady()) {
            return DeviceImportStartResult.Rejected("MR20 active account/device/session gate is closed")
        }
        // Waits up to AUDIO_READY_TIMEOUT_MS (5 s) for the notify channel before any session state
        // is allocated.
        val notifyReady = ble.awaitAudioNotifyReady(AUDIO_READY_TIMEOUT_MS)
        if (!notifyReady) return DeviceImportStartResult.Rejected("MR20 a1 notify is not ready")
        // The transfer identity pairs the task with the current BLE epoch; every event stamped
        // with another identity is later rejected as stale.
        val newActive = ActiveSession(
            request = request,
            sink = sink,
            initialBle = ble,
            initialTransferIdentity = Mr20TransferIdentity(request.identity, ble.currentSessionEpoch()),
            taskAlreadyStarted = taskAlreadyStarted,
            prepared = prepared,
        )
        // The check and the set happen in one synchronized block, so two concurrent starts cannot
        // both install a session; the loser gets Rejected and its ActiveSession is never launched.
        synchronized(activeLock) { if (active != null) return DeviceImportStartResult.Rejected("another MR20 Wi-Fi transfer is active"); active = newActive }
        // launch installs the BLE tap and starts runSession on the scope, so Accepted returns
        // before any transfer work runs.
        newActive.launch()
        return DeviceImportStartResult.Accepted
    }

    override suspend fun cancel(identity: ImportTaskIdentity): Mr20CancelResult {
        // Only a session of the same attempt is touched; a session belonging to another task is
        // reported as NO_ACTIVE_TRANSFER.
        val session = synchronized(activeLock) { active?.takeIf { it.transferIdentity.task.sameAttempt(identity) } }
            ?: return Mr20CancelResult.NO_ACTIVE_TRANSFER
        // requestCancel returns false when the arbiter neither grants a cancellation claim nor
        // already holds one, and that case is reported as COMMIT_IN_PROGRESS.
        if (!session.requestCancel()) return Mr20CancelResult.COMMIT_IN_PROGRESS
        // cancelResult is passed to completeMr20CancellationAfterRelease in runSession's finally;
        // a false value, or no value within CANCEL_SETTLE_TIMEOUT_MS (15 s), gives
        // RECEIPT_UNKNOWN.
        return if (withTimeoutOrNull(CANCEL_SETTLE_TIMEOUT_MS) { session.awaitCancelDecision() } == true) {
            Mr20CancelResult.CONFIRMED
        } else {
            Mr20CancelResult.RECEIPT_UNKNOWN
        }
    }


    override suspend fun pauseImport(
        identity: ImportTaskIdentity,
        markPaused: suspend () -> Boolean,
    ): Mr20CancelResult? {
        // Without a session of this attempt, null tells the caller that this transport has nothing
        // to pause.
        val session = synchronized(activeLock) { active?.takeIf { it.transferIdentity.task.sameAttempt(identity) } }
            ?: return null
        // The pause decision refuses when a cancel is already requested or a commit has been
        // claimed. Otherwise it persists the pause through markPaused and queues a StateFailure
        // carrying Mr20WifiPauseReachedException, which ends the transfer loop.
        val request = Mr20BlePauseGate.Request {
            if (session.cancellationRequested.get() || !session.cancelApplicable()) {
                false
            } else if (!markPaused()) {
                false
            } else {
                session.events.trySend(Mr20WifiImportTransport.WireEvent.StateFailure(Mr20WifiPauseReachedException()))
                true
            }
        }
        // The offer is refused once a cancel is requested, a commit is claimed or the gate
        // declines; the caller then gets null.
        if (!session.requestPause(request)) return null
        // Waits up to 15 s for the gate's verdict on this exact request; a false result returns
        // null.
        if (!session.pauseGate.awaitDecision(request, 15000L)) return null
        // An accepted pause then waits on the same cancelResult as cancel(), so it reports
        // CONFIRMED or RECEIPT_UNKNOWN the same way.
        return if (withTimeoutOrNull(CANCEL_SETTLE_TIMEOUT_MS) {
                session.awaitCancelDecision()
            } == true) {
            Mr20CancelResult.CONFIRMED
        } else {
            Mr20CancelResult.RECEIPT_UNKNOWN
        }
    }


    override fun hasActiveTransfer(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) { active?.transferIdentity?.task?.sameAttempt(identity) == true }


    // Covers any attempt. releasePreparedWifiForBle uses it to keep from releasing a prepared link
    // through control while any session is active.
    override fun hasAnyActiveTransfer(): Boolean = synchronized(activeLock) { active != null }


    // Carried inside a StateFailure by pauseImport, so the running loop throws it out of whatever
    // wait it is in.
    private class Mr20WifiPauseReachedException : IOException("MR20 Wi-Fi pause accepted")



    override suspend fun prepareLiveWifi(
        source: Mr20LiveBleSource,
        admitted: () -> Boolean,
    ): Mr20PreparedWifi? {
        /**
         * The control client is pinned at entry; both guards below require platform.control() to
         * still be this same token, so a replaced BLE client stops the preparation.
         */
        val control = platform.control() ?: return null
        val startedAt = platform.nowMs()
        val diagnostics = Mr20TransferDiagnostics(
            identity = source.identity,
            sink = diagnosticSink,
        )
        /**
         * prepared holds the link until it is handed to the caller; the finally abandons whatever
         * is still held, so every exit except the successful return releases it.
         */
        var prepared: Mr20PreparedWifi? = null
        try {
            // The helper negotiates Wi-Fi while the BLE import keeps receiving, and the
            // ownerCurrent check fails it once the host, owner, control readiness, control token,
            // permissions or recovery allowance changes.
            prepared = prepareMr20WifiWhileBleReceives(
                source = source,
                control = control,
                gateway = networkGateway,
                admitted = admitted,
                ownerCurrent = {
                    runtime.isReady(source.identity) &&
                        platform.ownerCurrent(source.identity, null) &&
                        platform.controlReady() &&
                        platform.control()?.token === control.token &&
                        platform.permissionsReady() &&
                        platform.controlRecoveryAllowed()
                },
                onStage = { stage ->
                    source.fileSnapshot?.let { snapshot ->
                        diagnostics.wifiNegotiation(
                            file = snapshot,
                            state = stage,
                            elapsedMs = platform.nowMs() - startedAt,
                            result = TransferResult.START,
                        )
                    }
                },
            )
            // A null preparation returns null and leaves nothing to abandon.
            val wifi = prepared ?: return null
            // The socket guard adds the caller's admission, the source still being current, and an
            // unchanged BLE session epoch to the preparation checks.
            if (
                !connectMr20PreparedWifiWhileBle(
                    prepared = wifi,
                    connector = socketConnector,
                    current = {
                        admitted() &&
                            source.isCurrent &&
                            runtime.isReady(source.identity) &&
                            platform.ownerCurrent(source.identity, null) &&
                            platform.controlReady() &&
                            platform.permissionsReady() &&
                            platform.control()?.token === control.token &&
                            control.currentSessionEpoch() == source.sessionEpoch &&
                            platform.controlRecoveryAllowed()
                    },
                )
            ) {
                // The source is flagged only while it is still the current, admitted one; a
                // failure caused by the source moving on is not recorded on it.
                if (admitted() && source.isCurrent) {
                    source.failedWhileCurrent = true
                }
                // The link is abandoned here and prepared is cleared, so the finally does not
                // abandon it a second time.
                wifi.abandon()
                prepared = null
                return null
            }
            source.fileSnapshot?.let { snapshot ->
                diagnostics.wifiNegotiation(
                    file = snapshot,
                    state = "live_ble_socket_ready",
                    elapsedMs = platform.nowMs() - startedAt,
                    result = TransferResult.SUCCESS,
                )
            }
            // Clearing prepared hands ownership to the caller, and the finally then skips abandon.
            prepared = null
            return wifi
        } catch (error: Exception) {
            // Coroutine cancellation propagates, and the finally still abandons an unreturned
            // link.
            if (error is CancellationException) throw error
            platform.log(
                warning = true,
                message = "MR20 live Wi-Fi preparation failed: ${error::class.java.simpleName}",
            )
            return null
        } finally {
            // A prepared link that was not handed to the caller is abandoned.
            prepared?.abandon()
        }
    }


    override suspend fun releasePreparedWifiForBle(
        request: DeviceFileImportRequest,
        prepared: Mr20PreparedWifi,
        admitted: () -> Boolean,
    ): Boolean {
        val importControl = platform.control()
        // Without a control client, or while any session is active, only the local lease is
        // released and false is returned; no device command is sent.
        return if (
            importControl == null ||
            hasAnyActiveTransfer()
        ) {
            prepared.releaseLocalLease()
            false
        } else {
            // The helper releases the prepared Wi-Fi through BLE control. Its admission requires
            // the host, owner, permissions and recovery allowance, the same control token, and the
            // request's catalog epoch.
            releaseMr20PreparedWifiBeforeBle(
                control = importControl,
                prepared = prepared,
                admitted = {

                    admitted() &&
                        runtime.isReady(request.identity) &&
                        platform.ownerCurrent(request.identity, null) &&
                        platform.controlReady() &&
                        platform.permissionsReady() &&
                        platform.controlRecoveryAllowed() &&
                        platform.control()?.token === importControl.token &&
                        importControl.currentSessionEpoch() == request.catalogSessionEpoch
                },
            )
        }
    }


    // Sends the close command until the device reports WiFi closed (0); states 1..3 are retried after a short pause.
    private suspend fun ActiveSession.closeResidualWifiClosed(): Boolean {
        while (true) {
            // Each round re-sends the state query, so the loop ends only on a fresh reply.
            writeCommand("WIFIS_RECOVERY_CLOSED", "YJJ_BLE&WIFIS")
            val state = awaitWifiState()
            if (state == 0) return true
            // A state outside 0..3 gives up at once. The caller wraps this loop in
            // WIFI_CLOSE_TIMEOUT_MS, so a device stuck in states 1..3 also fails, after about ten
            // 500 ms pauses at most.
            if (state !in 1..3) return false
            delay(WIFI_POLL_MS)
        }
    }


    private suspend fun ActiveSession.commitWithEndMarker(
        session: RecordingSink.Session,
        committed: Ref.ObjectRef<ImportedRecordingEvent?>,
    ): Boolean {
        val acceptance = Mr20PlayableLossAcceptance.endMarker(
            authoritativeLength,
            session.partFile.length(),
            session.partFile.sha256Hex(),
            "wifi_end_marker",
            stateMachine.hasDeclaredLength,
            sinkRequest?.currentSourceFact,
        )
        val result = session.commit(authoritativeLength, acceptance)
        val event = result.committedEvent()
        checkResult(stateMachine.onCommittedKeepingChannel(transferIdentity, event))
        finalizeCommittedTask(event)
        committed.element = event
        return true
    }


    private suspend fun ActiveSession.applyCommitted(
        event: ImportedRecordingEvent,
    ): ImportTaskApplyResult {
        return lifecycle.onCommitted(event)
    }


    /**
     * Drains one socket through readMr20WifiSocket. Any read error becomes a SocketFailed event,
     * unless cancellation was requested.
     */
    private suspend fun runSocketReader(
        activeSocket: Mr20WifiSocket,
        authoritativeLength: Long,
        observed: Mr20WifiPipeProbe,
        session: ActiveSession,
        readerEvents: Channel<WireEvent>,
        readerIdentity: Mr20TransferIdentity,
    ) {
        // Body bytes counted by the forwarder, kept for the failure message. One counter per
        // reader run.
        val body = Ref.LongRef()
        // Once the session has settled, the byte count in the failure message covers every body
        // chunk this run handed to the channel.
        try {
            readMr20WifiSocket(
                activeSocket = activeSocket,
                authoritativeLength = authoritativeLength,
                diagnostic = { message, warning -> platform.log(warning, "$message elapsed=${session.elapsedMs()}ms") },
                nowMs = platform::nowMs,
                observer = observed,
            ) { event ->
                if (event is Mr20WifiSocketReadEvent.Body) {
                    // The count and the probe release happen before the send, so the failure
                    // message reports every chunk already handed over.
                    body.element += event.bytes.size
                    observed.released(event.bytes.size)
                }
                // Each read event is stamped with readerIdentity, so the session's
                // ensureEventCurrent drops events from a reader that belongs to an earlier session
                // epoch.
                val wireEvent = when (event) {
                    is Mr20WifiSocketReadEvent.Body -> WireEvent.SocketBody(readerIdentity, event.bytes)
                    Mr20WifiSocketReadEvent.Marker -> WireEvent.Marker(readerIdentity)
                    is Mr20WifiSocketReadEvent.Quiet -> WireEvent.SocketQuiet(readerIdentity, event.reusable)
                    is Mr20WifiSocketReadEvent.Failed -> WireEvent.SocketFailed(readerIdentity, event.reason)
                }
                // send on the unlimited channel fails only once the channel is closed, and that
                // exception lands in the catch below like any read error.
                readerEvents.send(wireEvent)
            }
        } catch (error: Throwable) {
            // After a requested cancellation, or once the session itself released the socket and
            // network, read errors are expected. They are neither logged nor forwarded.
            if (!session.cancellationRequested.get() && !session.networkReleaseExpected.get()) {
                platform.log(
                    true,
                    "MR20 Wi-Fi socket 读取失败: kind=${error::class.java.simpleName} code=${mr20WifiSocketFailureCode(error)} elapsed=${session.elapsedMs()}ms",
                )
                // trySend never throws, even on a closed channel; the reason compares the bytes
                // seen with the expected length, for example actual=1000 expected=4096.
                readerEvents.trySend(
                    WireEvent.SocketFailed(
                        readerIdentity,
                        "socket read failed actual=${body.element} expected=$authoritativeLength",
                    ),
                )
            }
        }
    }

    /**
     * Runs one session's transfer and always releases it: a failure after a requested cancel
     * settles as the cancellation, any other failure but the scope's own cancellation settles the session and reports the batch
     * failure; then the tap, busy flag and active slot are released and a waiting cancel gets its
     * settlement.
     */
    private suspend fun runSession(session: ActiveSession) {
        try {
            session.runTransfer()
        } catch (error: Throwable) {
            // Scope cancellation without a requested cancel propagates, and the finally below
            // still releases everything.
            if (error is CancellationException && !session.cancellationRequested.get()) throw error
            if (error is CancelRequested || session.cancellationRequested.get()) {
                session.settleCancellation()
            } else {
                val reason = error.message ?: error::class.java.simpleName
                // The failure verdict is emitted before settleFailure clears sinkSession; after
                // that, emitCurrentByteFailure would find no sink and record nothing.
                session.emitCurrentByteFailure(reason)
                session.settleFailure()
                // A transferBlock carried by a TransferFailure, such as an admission rejection on
                // W, reaches the error status.
                session.notifyBatchFailure(reason, (error as? TransferFailure)?.transferBlock)
            }
        } finally {
            // The release steps run inside completeMr20CancellationAfterRelease, together with
            // cancelResult and the settlement flag, so a waiting cancel is answered only after the
            // release.
            completeMr20CancellationAfterRelease(
                session.cancelResult,
                session.cancellationRequested::get,
                session.cancelSettlementConfirmed,
            ) {
                session.ble.setFileTransferTap(null)
                platform.busy(false)
                session.events.close()
                synchronized(activeLock) {
                    // The slot is cleared only while it still holds this session, so a newer
                    // session is never evicted; pending pause requests are refused under the same
                    // lock.
                    if (active === session) active = null
                    session.pauseGate.rejectPending()
                }
            }
            // Runs after every session, whatever its outcome.
            platform.released()
            platform.wakeDeletion()
        }
    }

    // blocksHandoffContinuation marks failures where the handoff to another path must not
    // continue. transferBlock is published with the error status by notifyBatchFailure.
    open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null,
    ) : IllegalStateException(message)


    // Thrown wherever a cancel, or a pause turned into a cancel, is observed. runSession routes it
    // to settleCancellation, and restoreControlForExit turns it into a false result.
    class CancelRequested : IllegalStateException()


        /**
         * The current Wi-Fi session became untrustworthy. Kept apart from [TransferFailure] so it is
         * not treated as a transfer failure of the batch.
         */
        private class SessionPolluted(message: String) : IllegalStateException(message)


        // Raised on control-reply timeouts and on malformed or foreign control text;
        // readFreshCredentials catches it and returns null when not strict.
        private class ControlReplyUnavailable(
            message: String,
            blocksHandoffContinuation: Boolean = false
        ) : TransferFailure(message, blocksHandoffContinuation)


        // Every event except StateFailure carries the identity of the listener or reader that
        // produced it, and consumers compare that identity with the session's current one before
        // acting.
        private sealed interface WireEvent {

            val identity: Mr20TransferIdentity

            /**
             * Audio notify data from the BLE listener. It is never expected during a Wi-Fi
             * transfer, and every wait fails on it.
             */
            data class Binary(
                override val identity: Mr20TransferIdentity,
                val payload: ByteArray
            ) : WireEvent

            /** A control frame with an optional credential operation token; null when there is none. */
            data class Control(
                override val identity: Mr20TransferIdentity,
                val payload: ByteArray,
                val credentialOperationToken: Any? = null,
            ) : WireEvent

            /**
             * Queued by the listener on GATT disconnects and on BLE errors.
             */
            data class Disconnected(
                override val identity: Mr20TransferIdentity,
                val reason: String
            ) : WireEvent

            data class HostLost(
                override val identity: Mr20TransferIdentity
            ) : WireEvent

            /**
             * Queued by requestCancel after the cancellation flag is set; every wait turns it into
             * CancelRequested.
             */
            data class Cancel(
                override val identity: Mr20TransferIdentity
            ) : WireEvent

        /**
         * A failed write fails control waits, marks the control link lost while a body is being
         * received, and makes cleanup waits return false.
         */
        data class WriteCompleted(
            override val identity: Mr20TransferIdentity,
            val success: Boolean,
        ) : WireEvent

        data class SocketBody(
            override val identity: Mr20TransferIdentity,
            val payload: ByteArray,
        ) : WireEvent

        /**
         * reusable is kept by awaitExactBodyAndMarkerProbe and returned to its caller.
         */
        data class SocketQuiet(
            override val identity: Mr20TransferIdentity,
            val reusable: Boolean = true,
        ) : WireEvent

        data class SocketFailed(
            override val identity: Mr20TransferIdentity,
            val reason: String,
        ) : WireEvent

        /**
         * generation is compared with networkGeneration, so a loss callback from an earlier
         * acquisition does not fail the current transfer.
         */
        data class NetworkLost(
            override val identity: Mr20TransferIdentity,
            val generation: Long,
        ) : WireEvent

        /**
         * Only wakes a blocked receive, so the loop reaches throwIfCancellationRequested, which
         * consumes the pause gate; every consumer otherwise treats it as a no-op.
         */
        data class Pause(
            override val identity: Mr20TransferIdentity,
        ) : WireEvent

        data class Marker(
            override val identity: Mr20TransferIdentity,
        ) : WireEvent

        /** A failure raised by the session itself (for example a pause marker) to end the transfer. */
        data class StateFailure(
            val failure: Throwable,
        ) : WireEvent {
            /**
             * Reading identity throws, so each when branch matches StateFailure and rethrows
             * failure without any identity check.
             */
            override val identity: Mr20TransferIdentity
                get() = throw UnsupportedOperationException()
        }
    }


    // Holds all per-transfer state. The runSession coroutine owns the plain fields, while listener
    // callbacks, the socket reader and cancel or pause calls from other threads reach the session
    // only through the channel and the atomic or volatile fields.
    private inner class ActiveSession(
        @Volatile private var request: DeviceFileImportRequest,
        private val sink: RecordingSink,
        initialBle: Mr20WifiControl,
        initialTransferIdentity: Mr20TransferIdentity,
        private val taskAlreadyStarted: Boolean,
        private val prepared: Mr20PreparedWifi?,
    ) {

        /**
         * The device-declared total length of the current file; 0 means not yet declared, which
         * the open-failure window, the progress value and the byte verdict all rely on.
         */
        var authoritativeLength = 0L
        private var bodyWriter: Mr20WifiResumableWriter? = null
        /**
         * Makes the byte verdict for a file land only once; reset per file.
         */
        private var byteReconciled = false
        private var currentFileIndex = 0
        private var fileOpenFailureLogged = false
        private var hotspotBound = false
        /**
         * Bytes already on disk from a resume point and kept; progress and diagnostics add them to
         * the bytes written in this run.
         */
        private var keptPrefixBytes = 0L
        /**
         * The last state sent to diagnostics, so repeated WIFIS replies log once.
         */
        private var lastDiagnosticWifiState: Int? = null
        private var lastStatusAtMs = 0L
        /**
         * The last reported WIFIS state, published in the status as wifiState.
         */
        private var lastWifiState: Int? = null
        private var markerSeen = false
        private var offSeen = false
        private var payloadComplete = false
        /**
         * Per-file probe scope, recreated by resetForFile and read by the socket reader's setup.
         */
        @Volatile private var pipe: Mr20WifiPipeScope? = null
        /**
         * Together with pollutedTeardownConfirmed, makes teardownPollutedSession run once and
         * replay its first result.
         */
        private var pollutedTeardownAttempted = false
        private var pollutedTeardownConfirmed = false
        var recoveryExitConfirmed = false
        /**
         * Set when a BLE continuation is reserved; it keeps the device-side cleanup in
         * settleFailureOnCurrentControl active even if Wi-Fi was never opened.
         */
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
        /**
         * Counts local append failures for the byte verdict.
         */
        private var socketWriteFailures = 0L
        private var socketWrittenBytes = 0L
        var verifyingControlExit = false
        var verifyingOwnedContinuation = false
        private var wifiNegotiationInProgress = false
        /**
         * Records that WIFIC was sent, so cleanup does not send it a second time.
         */
        var wificSent = false

        /**
         * Replaced by a fresh channel whenever a new control session is adopted; late events from
         * the old tap land in the abandoned channel.
         */
        var events = Channel<WireEvent>(Channel.UNLIMITED)
        var ble: Mr20WifiControl = initialBle
        /**
         * Volatile because listener callbacks compare their own identity with it from BLE threads.
         */
        @Volatile var transferIdentity: Mr20TransferIdentity = initialTransferIdentity
        /**
         * Safe to take first(): startInternal rejects an empty file list.
         */
        @Volatile private var file: ImportTaskFile = request.files.first()
        /**
         * The catalog size is non-null here because startInternal rejects files without one.
         */
        var stateMachine = Mr20WifiTransferStateMachine(requireNotNull(file.catalogSizeBytes))
        /**
         * Arbitrates between a cancel or pause claim and a commit claim for the current file;
         * replaced per file.
         */
        private var terminalArbiter = Mr20WifiTerminalArbiter()
        private var polluted = false
        val cancellationRequested = AtomicBoolean(false)
        // Reuses the prepared link's loss flag when there is one.
        private val networkLost = prepared?.lost ?: AtomicBoolean(false)
        /**
         * Set by listener callbacks and by a PAYLOAD_ONLY admission; checked after the body to
         * decide how the file is committed.
         */
        private val controlLinkLost = AtomicBoolean(false)
        private val controlRecoveryAttempt = Mr20WifiControlRecoveryAttempt()
        /**
         * A non-null owner is required before a body may keep flowing on a lost control link.
         */
        private val continuityOwner = platform.continuityOwner(request.identity)
        private val initialOffsetSupported =
            Mr20WifiRecoveryPolicy.hasCurrentOffsetSource(platform.runtimeStatus(), initialTransferIdentity)
        private val startedAtMs = platform.nowMs()
        private var recoveryKeepVerifiedCheckpoint = false
        private var controlExitVerified = false
        var cancelSettlementConfirmed = false
        private var handoffPreparationRecovery = false
        private var pendingRecovery: Mr20WifiRecoveryExit? = null
        /**
         * Completed through completeMr20CancellationAfterRelease; cancel and pauseImport wait on
         * it.
         */
        val cancelResult = CompletableDeferred<Boolean>()
        /**
         * Set only by a credential write's submitted callback while that operation still holds its
         * token; the listener stamps every control reply with the value it sees, which lets
         * awaitControlReply match replies to their write.
         */
        @Volatile private var submittedCredentialOperationToken: Any? = null
        /**
         * Both lease and socket start from the prepared link, and are null when there is none.
         */
        private var lease: Mr20WifiNetworkLease? = prepared?.lease
        private var socket: Mr20WifiSocket? = prepared?.socket
        /**
         * A recovery notice applies only to the file it names.
         */
        private var recoveryNotice: TransferRecoveryNotice? = request.recoveryNotice
            ?.takeIf { it.fileKey == file.key(request.identity.deviceMac) }
        val pauseGate = Mr20BlePauseGate()
        /**
         * A prepared link counts as already opened, so cleanup closes device Wi-Fi for it too.
         */
        private var wifiOpened = prepared != null
        /**
         * Makes only the first file of the run take the prepared link.
         */
        private var preparedPending = prepared != null
        private var wifiCloseConfirmed = false
        /**
         * Volatile because the listener reads it on BLE threads to drop W replies that arrive
         * before W was submitted.
         */
        @Volatile private var wSent = false
        private var shutSent = false
        private var networkGeneration = 0L
        private var ownedRecoveryFile: ImportTaskFile? = null
        private var cleanupControlFailed = false
        private val handoff = Mr20WifiHandoff(request, taskAlreadyStarted)
        /**
         * Set after control is restored mid-batch or after a fresh session following U&ERR;
         * runTransfer then hands the next file to BLE.
         */
        private var yieldBleAfterControlRestore = false
        private var localCleanupFailed = false
        /**
         * Completed by the SHUT write callback; replaced each time SHUT is sent.
         */
        private var shutSettled = CompletableDeferred<Unit>()
        private val etaEstimator = BatchTransferEtaEstimator()
        private val diagnostics = Mr20TransferDiagnostics(request.identity, diagnosticSink, "wifi")
        private var wifiNegotiationStartedAtMs = startedAtMs
        /**
         * Set before the session closes its own socket or lease, so the reader treats the
         * resulting read errors as expected.
         */
        val networkReleaseExpected = AtomicBoolean(false)
        /**
         * Files already finished before this request. For example, originalBatchFileCount 5 with 3
         * files left gives 2, so the first file here is shown as number 3.
         */
        private val firstBatchFileIndex: Int
            get() = (request.originalBatchFileCount - request.files.size)
                .coerceAtLeast(0)

        private fun traceRadio() {
            runCatching {
                val data = buildMap {
                    putAll(lease?.diagnosticFields().orEmpty())
                    putAll(socket?.diagnosticFields().orEmpty())
                    putAll(pipe?.probe?.fields().orEmpty())
                }
                if (data.isNotEmpty()) TransferTrace.recorder.radio(data)
            }
        }

        private fun emitCommand(kind: String, phase: String) {
            // The kind is mapped to a coarse category for logs. The order matters because WIFIS,
            // WIFIC and WIFIO all start with WIFI: WIFIS_RECOVERY logs as WIFIS and
            // WIFI_INFO_FRESH as WIFI.
            val category = when {
                kind.startsWith("WIFIS") -> "WIFIS"
                kind.startsWith("WIFIC") -> "WIFIC"
                kind.startsWith("WIFIO") -> "WIFIO"
                kind.startsWith("WIFI") -> "WIFI"
                kind.startsWith("STE") -> "STE"
                kind.startsWith("SHUT") -> "SHUT"
                kind == "W" || kind == "U" || kind == "OFF" -> kind
                else -> "OTHER"
            }
            // Also called from BLE callbacks, so a logging failure is swallowed instead of
            // breaking the transfer.
            runCatching {
                platform.log(
                    false,
                    "wifi_pipe kind=command phase=$phase command=$category " +
                        "file=${diagnostics.fileToken(file)} " +
                        "index=${firstBatchFileIndex + currentFileIndex + 1} " +
                        "attempt=${request.identity.attemptId} " +
                        "monoMs=${platform.nowMs()}",
                )
            }
        }

        private fun emitPipe(phase: String) {
            runCatching {
                val session = pipe ?: return
                val radio = lease?.diagnosticFields().orEmpty()
                    .ifEmpty { mapOf("radio" to "UNKNOWN") }
                val socketFields = socket?.diagnosticFields().orEmpty()
                    .ifEmpty { mapOf("socket" to "UNKNOWN") }
                val fields = session.probe.fields() +
                    radio +
                    socketFields +
                    mapOf(
                        "networkLost" to networkLost.get(),
                        "controlLost" to controlLinkLost.get(),
                        "runtimeReady" to runtime.isReady(request.identity),
                    )
                if (pipe != session) return
                platform.log(
                    false,
                    "wifi_pipe kind=sample phase=$phase file=" +
                        "${diagnostics.fileToken(session.file)} index=${session.index} " +
                        "attempt=${request.identity.attemptId} monoMs=${platform.nowMs()} " +
                        fields.entries.joinToString(" ") { "${it.key}=${it.value}" },
                )
            }
        }

        fun launch() {
            // ETA tracking starts from the per-file durations of the whole request.
            etaEstimator.startBatch(request.files.map { it.durationSec })
            platform.busy(true)
            // The tap is installed before runSession starts, so no reply to runTransfer's first
            // command can arrive before the listener exists.
            ble.setFileTransferTap(listener(transferIdentity, events))
            publishTransferStatus(true)
            TransferTrace.recorder.sessionStarted(
                "wifi",
                request.originalBatchFileCount,
            )
            scope.launch { runSession(this@ActiveSession) }
        }

        suspend fun requestCancel(): Boolean {
            // A false claim still counts as a cancel if the arbiter already holds a cancellation
            // claim, for example from an earlier cancel.
            val alreadyClaimed = terminalArbiter.claimCancellation()
            if (!alreadyClaimed && !terminalArbiter.cancellationClaimed()) return false
            // The flag is set before the event is queued, so a loop woken by the event already
            // sees it in throwIfCancellationRequested.
            cancellationRequested.set(true)
            events.trySend(WireEvent.Cancel(transferIdentity))
            return true
        }

        suspend fun awaitCancelDecision(): Boolean = cancelResult.await()

        // Cancel applies until a commit has been claimed.
        fun cancelApplicable(): Boolean = !terminalArbiter.commitClaimed()

        suspend fun claimPause(markPaused: suspend () -> Boolean): Boolean =

            terminalArbiter.claimPause(markPaused)

        fun requestPause(request: Mr20BlePauseGate.Request): Boolean {
            // Refused once a cancel is requested, a commit is claimed, or the gate declines the
            // offer; on acceptance a Pause event wakes any blocked receive.
            if (
                cancellationRequested.get() ||
                terminalArbiter.commitClaimed() ||
                !pauseGate.offer(request)
            ) return false
            events.trySend(WireEvent.Pause(transferIdentity))
            return true
        }

        private suspend fun prepareResume() {
            // A file whose timestamp cannot form a sink request fails here.
            val baseRequest = file.toMr20RecordingSinkRequest(request.identity)
                ?: throw TransferFailure("MR20 recording timestamp is invalid")
            // The current-source fact ties any resume to this device, file key and BLE session
            // epoch.
            val resumeRequest = baseRequest.copy(
                currentSourceFact = Mr20CurrentSourceFacts.forFile(
                    identity = request.identity,
                    fileKey = file.key(request.identity.deviceMac),
                    sessionEpoch = transferIdentity.sessionEpoch,
                ),
            )
            sinkRequest = resumeRequest
            val totalBytes = file.catalogSizeBytes
                ?: throw TransferFailure("MR20 catalog SIZE missing")
            // For a file whose task started before the handoff, only a verified prefix may be
            // trusted.
            val verifiedPrefixOnly = handoff.trustedPrefixOnly(request, file)
            val inspection = sink.inspectMr20WifiResume(
                request = resumeRequest,
                expectedSizeBytes = totalBytes,
                trustedOnlyForUpgrade = verifiedPrefixOnly,
            )
            val hasCurrentOffsetSource = Mr20WifiRecoveryPolicy.hasCurrentOffsetSource(
                status = platform.runtimeStatus(),
                identity = transferIdentity,
            )
            // A Rejected inspection fails the file. A Resume point is used only while the runtime
            // still has a current offset source for this transfer identity; without one the file
            // restarts from zero.
            resumePoint = when (inspection) {
                RecordingResumeInspection.FromZero -> null
                is RecordingResumeInspection.Rejected -> throw TransferFailure(inspection.reason)
                is RecordingResumeInspection.Resume -> {
                    if (hasCurrentOffsetSource) {
                        inspection.point
                    } else {
                        // Without a current offset source the file is requested again from zero.
                        null
                    }
                }
            }
            // Only a positive offset needs overlap preparation, and a failed preparation fails the
            // file rather than restarting it silently.
            resumePreparation = resumePoint?.takeIf { it.offsetBytes > 0L }?.let { point ->
                sink.prepareWifiResume(resumeRequest, point)
                    ?: throw TransferFailure("Wi-Fi resume overlap unavailable")
            }
            requestOffsetBytes = resumePreparation?.requestOffsetBytes ?: 0L
            keptPrefixBytes = resumePoint?.offsetBytes ?: 0L
            // With a kept prefix the notice reads CHECKING when an overlap must be verified and
            // RESUMING otherwise; publishTransferStatus later switches CHECKING to RESUMING once
            // the writer reports overlapVerified.
            recoveryNotice = if (keptPrefixBytes > 0L) {
                TransferRecoveryNotice(
                    fileKey = file.key(request.identity.deviceMac),
                    action = if (resumePreparation != null) {
                        TransferRecoveryNotice.Action.CHECKING
                    } else {
                        TransferRecoveryNotice.Action.RESUMING
                    },
                    reason = TransferRecoveryNotice.Reason.INTERRUPTED,
                    automatic = recoveryNotice?.automatic == true,
                    originIdentity = request.identity,
                )
            } else {
                // A resumable point dropped for lack of an offset source becomes RESTARTING with
                // NO_CHECKPOINT. For example, an inspection at 50 000 bytes without an offset
                // source gives keptPrefixBytes 0 and this notice.
                val noCheckpointStart = inspection is RecordingResumeInspection.Resume &&
                    inspection.point.offsetBytes > 0L
                if (noCheckpointStart) {
                    TransferRecoveryNotice(
                        fileKey = file.key(request.identity.deviceMac),
                        action = TransferRecoveryNotice.Action.RESTARTING,
                        reason = TransferRecoveryNotice.Reason.NO_CHECKPOINT,
                        automatic = recoveryNotice?.automatic == true,
                        originIdentity = request.identity,
                    )
                } else {
                    // Otherwise any earlier notice is turned into its zero-resume form by
                    // afterZeroResumePlan.
                    recoveryNotice?.afterZeroResumePlan()
                }
            }
            // Rebuilt with the kept prefix, replacing the zero-prefix machine that resetForFile
            // created.
            stateMachine = Mr20WifiTransferStateMachine(
                catalogLength = requireNotNull(file.catalogSizeBytes),
                keptPrefixBytes = keptPrefixBytes,
            )
            // resetForFile must have created the pipe; the declared length stays 0 until the
            // device's W reply.
            requireNotNull(pipe).probe.metadata(
                declared = 0L,
                offset = requestOffsetBytes,
                prefix = keptPrefixBytes,
            )
        }

        /** Decides whether a failed transfer may be recovered and reserves the recovery step durably. */
        suspend fun reserveRecoveryAfterFailure(
            reason: String,
            blocksHandoffContinuation: Boolean
        ): Pair<ImportTaskFile, Mr20WifiRecoveryStep>? {
            val controlStartResolved = !blocksHandoffContinuation
            fun decide(protocolAllowed: Boolean, outcome: String, difference: Pair<ImportTaskFile, Mr20WifiRecoveryStep>? = null): Pair<ImportTaskFile, Mr20WifiRecoveryStep>? {
                diagnostics.wifiNegotiation(file, "recovery_decision", elapsedMs(), if (difference == null) {
                    TransferResult.FAILURE
                } else {
                    TransferResult.SUCCESS
                }, outcome, extraFields = mapOf(

                    "beforeW" to !wSent,
                    "bleHandoff" to handoff.alreadyStarted(request, file),
                    "protocolBlocked" to !protocolAllowed,
                    "reserved" to (difference != null)
                ))
                return difference
            }
            val name = request.files.getOrNull(currentFileIndex + if (payloadComplete) 1 else 0) ?: return decide(controlStartResolved, "no_pending_source")
            val status = platform.runtimeStatus()
            val offsetEligible = Mr20WifiRecoveryPolicy.hasCurrentOffsetSource(
                status,
                transferIdentity
            ) || (initialOffsetSupported && controlRecoveryAdmitted() && (controlLinkLost.get() || controlExitVerified))
            val checkpointActive = wSent && authoritativeLength > 0L && (payloadComplete || keptPrefixBytes < authoritativeLength)
            val dataEligible = checkpointActive && Mr20WifiRecoveryPolicy.dataFailure(reason)
            val acceptedHandoff = controlStartResolved && acceptedHandoffPreparationCurrent(name)
            val preparationEligible = !wSent && (acceptedHandoff || Mr20WifiRecoveryPolicy.preparationFailure(reason))
            return if (name.catalogSizeBytes == null || socketWriteFailures != 0L || (!dataEligible && !preparationEligible) || !checkpointCurrentSink()) {
                decide(controlStartResolved, "source_checkpoint_or_failure_not_admitted")
            } else {
                val sourceRequest = sinkRequest
                val checkpoint = if (!payloadComplete && dataEligible && sinkSession !== null && ownerCurrent() && sourceRequest !== null) {
                    sink.inspectResume(
                        sourceRequest,
                        authoritativeLength
                    ).let { (it as? RecordingResumeInspection.Resume)?.point }?.takeUnless { it.committedFinal }
                } else {
                    null
                }
                val bleReady = controlSessionCurrent()
                val zeroRestartEligible = checkpoint?.let { it.offsetBytes < authoritativeLength && bleReady } == true
                val bleEligible = checkpoint != null && (bleReady || controlLinkLost.get() && controlRecoveryAdmitted())
                when {
                    !offsetEligible && dataEligible && !payloadComplete && !bleEligible -> decide(controlStartResolved, "data_source_not_verified")
                    reason == "Wi-Fi resume overlap mismatch" && !bleEligible -> decide(controlStartResolved, "offset_source_not_verified")
                    else -> {
                        val sameOffsetRetry = controlStartResolved &&
                            bleReady &&
                            offsetEligible &&
                            lease !=
                            null &&
                            !networkLost.get() &&
                            (reason.startsWith("socket stalled before exact completion ") || reason.startsWith("socket stalled before end marker ")) &&
                            checkpoint != null &&
                            checkpoint.offsetBytes > 0L &&
                            checkpoint.offsetBytes < authoritativeLength
                        val identity = request.identity
                        val reservationSource = name
                        val sourcePath = when {
                            reason == "Wi-Fi resume overlap mismatch" || (!offsetEligible && !zeroRestartEligible) -> Mr20WifiRecoveryStep.BLE_FALLBACK
                            else -> null
                        }
                        val sourceCheckpoint = checkpoint != null && bleReady
                        val durable = lifecycle.claimWifiRecovery(
                            identity,
                            reservationSource,
                            sourcePath,
                            sourceCheckpoint,
                            sameOffsetRetry
                        )
                        val result = durable
                            ?: request.explicitWifiBleReturnToken?.takeIf { lifecycle.claimExplicitWifiBleReturn(request.identity, name, it) }?.let { Mr20WifiRecoveryStep.BLE_FALLBACK }
                        if (result == null) {
                            decide(controlStartResolved, "durable_reservation_denied")
                        } else {
                            handoffPreparationRecovery = acceptedHandoff
                            recoveryKeepVerifiedCheckpoint = false
                            recoveryRestartFromZero = bleEligible && (!offsetEligible || result == Mr20WifiRecoveryStep.BLE_FALLBACK)
                            val route = if (offsetEligible) "offset" else if (zeroRestartEligible) "zero" else "skip"
                            platform.log(
                                warning = false,
                                message = "wifi_recovery route=$route offsetEligible=$offsetEligible zeroEligible=$zeroRestartEligible bleEligible=$bleEligible step=$result fw=${recoveryVersionTag(
                                    status.firmwareVersion
                                )} wf=${recoveryVersionTag(status.wifiFirmwareVersion)}"
                            )
                            decide(controlStartResolved, if (acceptedHandoff) "accepted_ble_preparation" else "classified_transport_failure", name to result)
                        }
                    }
                }
            }
        }

        suspend fun acceptedHandoffPreparationCurrent(source: ImportTaskFile): Boolean {
            if (wSent || payloadComplete || authoritativeLength != 0L || socketRxBytes != 0L || socketWrittenBytes != 0L || sinkSession !== null || polluted || !handoff.alreadyStarted(request, source) || !runtime.isReady(request.identity) || !controlRecoveryAdmitted()) {
                return false
            }
            return if (request.admission?.canSendFile(source.key(request.identity.deviceMac)) == false) {
                false
            } else {
                val length = source.catalogSizeBytes
                if (length == null || length < 0L) {
                    false
                } else {
                    val sourceRequest = source.toMr20RecordingSinkRequest(request.identity) ?: return false
                    when (val checkpoint = sink.inspectResume(sourceRequest, length)) {
                        RecordingResumeInspection.FromZero -> true
                        is RecordingResumeInspection.Rejected -> false
                        is RecordingResumeInspection.Resume -> !checkpoint.point.committedFinal && checkpoint.point.offsetBytes >= 0L
                    }
                }
            }
        }

        fun checkpointCurrentSink(): Boolean {
            val value = sinkSession
            return value === null || value.checkpointForRecovery()
        }

        // 按实时队列逐个经 Wi-Fi 导入文件；可复用的 pending 记录直接提交，文件打开失败时按 U&ERR 流程决定继续或停批。
        suspend fun runTransfer() {
            ensureEnvironmentCurrent()
            awaitQuiet()
            // Before any Wi-Fi work, the notify stream must be quiet on both sides of an STE query
            // that returns 0; any other STE value fails as a recording device and blocks handoff
            // continuation.
            writeCommand("STE", "YJJ_BLE&STE")
            awaitSteZero()
            awaitQuiet()
            // completed holds the keys of files already handled (imported, reused or ended by an
            // open failure); wifiStarted tracks whether a hotspot and socket are up across files.
            var completed = linkedSetOf<String>(); var wifiStarted = false
            while (true) {
                // The queue is refreshed on every round, so files added or withdrawn during the
                // batch are seen.
                request = request.refreshedLiveQueue()
                etaEstimator.updateFileDurations(request.files.map { it.durationSec })
                val index = request.nextLiveIndex(completed)
                // With no next live file, a pending manual admission that can still send loops
                // back for another refresh; otherwise Wi-Fi is closed if it was started, and the
                // loop ends.
                if (index < 0) {
                    val admission = request.pendingManualAdmission
                    if (awaitPendingManualAdmission(admission) { request.admission?.canSend() != false }) {
                        continue
                    }
                    if (wifiStarted) {
                        closeWifiAuthoritatively()
                    }
                    break
                }
                // This local file and this.file refer to the same entry once resetForFile has run.
                val file = request.files[index]
                throwIfCancellationRequested()
                resetForFile(index, file)
                try {
                    val admission = request.admission
                    // The admission must durably accept this file key before any transfer work.
                    val admissionRejected = admission != null &&
                            !admission.prepareFile(this.file.key(request.identity.deviceMac))
                    checkOrFail(!admissionRejected, "manual file admission is not durably accepted")
                    // A reusable pending record is committed without a Wi-Fi transfer. onStarted
                    // runs unless the file was handed off, onReused must apply, and ETA and status
                    // use the accepted-loss byte count when there is one.
                    val reused = lifecycle.reusePending(this.file, request.identity)
                    if (reused != null) {
                        if (!handoff.alreadyStarted(request, this.file)) {
                            checkOrFail(lifecycle.onStarted(this.file, request.identity), "task rejected pending reuse")
                        }
                        if (lifecycle.onReused(reused) !is ImportTaskApplyResult.Applied) {
                            throw TransferFailure("pending reuse not durable")
                        }
                        etaEstimator.onFileCompleted(
                            index,
                            reused.recording.acceptedLoss?.receivedBytes ?: reused.recording.authoritativeSizeBytes
                        )
                        publishTransferStatus(
                            true,
                            receivedOverride = reused.recording.acceptedLoss?.receivedBytes
                                ?: reused.recording.authoritativeSizeBytes
                        )
                        completed.add(file.key(request.identity.deviceMac))
                        // At a failed file boundary with more files left, the batch pauses for
                        // deletion checking and closes Wi-Fi if it was up; the last file skips
                        // this check.
                        if (index < request.files.lastIndex && !platform.fileBoundary(request.identity)) {
                            platform.pauseForDeletion(request.identity)
                            if (wifiStarted) {
                                closeWifiAuthoritatively()
                            }
                            return
                        }
                        continue
                    }
                    prepareResume()
                    // The first transferred file of a run brings the channel up; later files reuse
                    // the open hotspot and only need a new socket.
                    if (!wifiStarted) {
                        checkResult(stateMachine.start(transferIdentity))
                        if (preparedPending) {
                            // 复用预先建立的热点与 TCP 连接，逐步补齐状态机事件。
                            preparedPending = false
                            checkOrFail(!networkLost.get(), "prepared network lost before handoff")
                            wifiOpened = true
                            hotspotBound = true
                            checkResult(stateMachine.onDeviceWifiOpened(transferIdentity))
                            checkResult(stateMachine.onNetworkAvailable(transferIdentity))
                            checkResult(stateMachine.onDeviceConnected(transferIdentity))
                            checkOrFail(socket != null, "prepared TCP missing at handoff")
                            socketConnected = true
                            checkResult(stateMachine.onSocketConnected(transferIdentity))
                        } else {
                            prepareWifi()
                        }
                        wifiStarted = true
                    } else {
                        // Between files the notify stream must go quiet, the 2 s settle runs with
                        // cancel checks on both sides, and a new socket is connected for the next
                        // W.
                        checkResult(stateMachine.startOnEstablishedChannel(transferIdentity))
                        awaitQuiet()
                        settleMr20WifiBetweenFiles { throwIfCancellationRequested() }
                        connectFileSocket()
                    }
                    // A handed-off file was already marked as importing; any other file must be
                    // accepted by onStarted.
                    if (!handoff.alreadyStarted(request, this.file)) {
                        checkOrFail(lifecycle.onStarted(this.file, request.identity), "task rejected MarkFileImporting")
                    }
                    writeCommand("W", buildMr20WifiFileRequest(this.file.dir, this.file.name, requestOffsetBytes))
                    // Also set by the submitted callback inside writeCommand; setting it here
                    // keeps it true once the write has returned.
                    wSent = true
                    diagnostics.fileStarted(this.file, firstBatchFileIndex + index + 1, requestOffsetBytes)
                    // beginUnknownDeclarationSink returns 0, so authoritativeLength stays 0 until
                    // the device's W reply sets the real length.
                    authoritativeLength = beginUnknownDeclarationSink()
                    // With the length still 0, the reader starts with an expected length of 0
                    // minus the offset, clamped to 0.
                    startSocketReader((authoritativeLength - requestOffsetBytes).coerceAtLeast(0L))
                    diagnostics.routeConfirmed(this.file, "wifi", keptPrefixBytes)
                    awaitExactBodyAndMarkerProbe()
                    // The file socket is closed before payloadComplete is set; a close failure
                    // throws and leaves the file unfinished.
                    closeFileSocket()
                    payloadComplete = true
                    emitByteReconciliation(TransferResult.SUCCESS)
                    // Control is treated as lost if any callback marked it lost or if the session
                    // no longer matches the current control client and epoch.
                    val controlLost = controlLinkLost.get() || !controlSessionCurrent()
                    request = request.refreshedLiveQueue()
                    etaEstimator.updateFileDurations(request.files.map { it.durationSec })
                    val fileKey = this.file.key(request.identity.deviceMac)
                    // 队列中已无其他等待或导入中的文件时，本文件即为整批最后一个。
                    val batchEnds = request.files.none {
                        it.key(request.identity.deviceMac) != fileKey &&
                                !completed.contains(it.key(request.identity.deviceMac)) &&
                                (it.state == ImportFileState.WAITING || it.state == ImportFileState.IMPORTING)
                    }
                    // With control lost and more files left, the file is committed at once through
                    // the append path, so its verified bytes survive even if control cannot be
                    // restored.
                    val earlyEvent = if (controlLost && !batchEnds) commitCurrentFile(false) else null
                    if (controlLost) {
                        cleanupNetworkResources()
                        // If control cannot be restored, an already committed file ends the batch
                        // as failed without throwing; otherwise the file fails.
                        if (!restoreControlForExit()) {
                            throwIfCancellationRequested()
                            if (earlyEvent != null) {
                                lifecycle.onBatchFailed(
                                    request.identity,
                                    "verified body committed; control exit unavailable"
                                )
                                return
                            }
                            throw TransferFailure("BLE control recovery unavailable")
                        }
                        // After a restored control link Wi-Fi is down, so the next file, if any,
                        // is handed to BLE by yieldVerifiedControlToBle below.
                        yieldBleAfterControlRestore = true
                        wifiStarted = false
                    }
                    // The final file commits through the commit-claim path.
                    // completeMr20WifiDurableTransfer then receives the state-machine commit, the
                    // authoritative Wi-Fi close, the closed event and task finalization as
                    // separate steps.
                    val event = earlyEvent ?: commitCurrentFile(batchEnds)
                    if (batchEnds) {
                        completeMr20WifiDurableTransfer(
                            { checkResult(stateMachine.onCommitted(transferIdentity, event)) },
                            ::closeWifiAuthoritatively,
                            { checkResult(stateMachine.onWifiClosed(transferIdentity)) },
                            { finalizeCommittedTask(event) },
                        )
                        wifiStarted = false
                    }
                    // Both ETA and status use the accepted-loss byte count when the commit
                    // accepted a loss, and the authoritative size otherwise.
                    val completedBytes = event.recording.acceptedLoss?.receivedBytes
                        ?: event.recording.authoritativeSizeBytes
                    etaEstimator.onFileCompleted(index, completedBytes)
                    publishTransferStatus(true, receivedOverride = completedBytes)
                    platform.log(
                        false,
                        "MR20 Wi-Fi 文件导入完成: ${request.identity.toLogString()} " +
                                "index=${firstBatchFileIndex + index + 1}/${request.originalBatchFileCount} " +
                                "file=${diagnostics.fileToken(this.file)} " +
                                "bytes=$authoritativeLength elapsed=${elapsedMs()}ms"
                    )
                } catch (failure: SessionPolluted) {
                    // Only a U&ERR that arrives while the file open is still pending (no declared
                    // length and no socket bytes) is handled here; U&ERR at any later point
                    // propagates to runSession as a failure.
                    if (!isCurrentFileOpenFailure()) {
                        throw failure
                    }
                    val reason = failure.message.orEmpty()
                    stateMachine.pollute(transferIdentity, reason)
                    wifiStarted = false

                    val hasMoreFiles = index < request.files.lastIndex
                    // The resolver receives the teardown, the durable failure record and the
                    // fresh-session restart. Each STOP_BATCH outcome becomes a TransferFailure,
                    // while BATCH_EXHAUSTED and CONTINUE_BATCH only log, and the loop goes on to
                    // mark the file done.
                    when (resolveMr20FileOpenFailure(
                        hasMoreFiles,
                        ::teardownPollutedSession,
                        ::finalizeFileOpenFailure,
                        ::startFreshSessionAfterFileOpenFailure,
                    )) {
                        Mr20FileOpenFailureOutcome.STOP_BATCH_TASK_NOT_DURABLE -> {
                            throw TransferFailure("MR20 Wi-Fi file failure was not durable")
                        }
                        Mr20FileOpenFailureOutcome.STOP_BATCH_SESSION_INVALIDATION_FAILED -> {
                            throw TransferFailure("MR20 Wi-Fi U&ERR session invalidation failed")
                        }
                        Mr20FileOpenFailureOutcome.STOP_BATCH_SESSION_RESTART_FAILED -> {
                            throw TransferFailure("MR20 Wi-Fi U&ERR session restart failed")
                        }

                        Mr20FileOpenFailureOutcome.BATCH_EXHAUSTED -> {
                            platform.log(
                                true,
                                "MR20 Wi-Fi 末文件 U&ERR，旧会话已废弃: file=${diagnostics.fileToken(this.file)}"
                            )
                        }

                        Mr20FileOpenFailureOutcome.CONTINUE_BATCH -> {
                            platform.log(
                                true,
                                "MR20 Wi-Fi 文件 U&ERR，已切新会话继续: file=${diagnostics.fileToken(this.file)}"
                            )
                        }
                    }
                }
                // A file is marked done after a commit or after a handled open failure, so
                // nextLiveIndex skips it.
                completed.add(file.key(request.identity.deviceMac))
                // After a control restore or a fresh session, the rest of the batch is handed to
                // BLE instead of continuing over Wi-Fi.
                if (yieldBleAfterControlRestore && yieldVerifiedControlToBle(completed)) {
                    return
                }
                if (index < request.files.lastIndex && !platform.fileBoundary(request.identity)) {
                    // 文件边界检查未通过：暂停等待删除核对，再收尾 Wi-Fi。
                    platform.pauseForDeletion(request.identity)
                    // A close failure after the deletion pause is logged and the session is torn
                    // down as polluted; the method still returns normally.
                    try {
                        closeWifiAuthoritatively()
                    } catch (e: Exception) {
                        platform.log(true, "删除核对停批后的 Wi-Fi 收尾未确认")
                        teardownPollutedSession()
                    }
                    return
                }
            }
            // Files still held in the queue put the queue on hold once the loop ends.
            if (request.hasHeldRemainder(completed)) {
                platform.holdQueue(request.identity)
            }
        }

        // Hands the next live file of the queue over to BLE once the Wi-Fi control boundary is verified.
        suspend fun yieldVerifiedControlToBle(processed: Set<String>): Boolean {
            request = request.refreshedLiveQueue()
            val nextIndex = request.nextLiveIndex(processed)
            // With no next file there is nothing to hand over; the queue is held if files remain
            // held back.
            if (nextIndex < 0) {
                if (request.hasHeldRemainder(processed)) {
                    platform.holdQueue(request.identity)
                }
                return true
            }
            val nextFile = request.files[nextIndex]
            throwIfCancellationRequested()
            // The control boundary must be verified, local socket, lease and reader released, and
            // the control session current and admitted; otherwise the batch fails, and true still
            // ends runTransfer.
            if (!controlExitVerified || !recoveryLocalResourcesExited() || !controlSessionCurrent() ||
                !controlRecoveryAdmitted()
            ) {
                lifecycle.onBatchFailed(request.identity, "control boundary continuation unavailable")
                return true
            }
            // The continuation is claimed durably through claimWifiRecovery, with the request's
            // explicit BLE-return token as a fallback.
            var recoveryStep = lifecycle.claimWifiRecovery(
                request.identity,
                nextFile,
                null,
            )
            if (recoveryStep == null) {
                val token = request.explicitWifiBleReturnToken
                recoveryStep = if (token != null && lifecycle.claimExplicitWifiBleReturn(request.identity, nextFile, token)) {
                    Mr20WifiRecoveryStep.BLE_FALLBACK
                } else {
                    null
                }
            }
            if (recoveryStep == null) {
                lifecycle.onBatchFailed(request.identity, "control boundary continuation not admitted")
                return true
            }
            // recoveryReserved also keeps the device-side cleanup of settleFailureOnCurrentControl
            // active for this session.
            recoveryReserved = true
            ownedRecoveryFile = nextFile
            lifecycle.onWifiRecoveryPending(request.identity, "verified control boundary continues over BLE")
            // The boundary is checked again after the suspending lifecycle calls; if it no longer
            // holds, the exit record is stored with recoveryExitConfirmed false.
            if (!controlExitVerified || !recoveryLocalResourcesExited()) {
                recoveryExitConfirmed = false
                // The exit record carries the reserved step, the catalog epoch, the next file's
                // key and size, and this session's control token.
                pendingRecovery = Mr20WifiRecoveryExit(
                    identity = request.identity,
                    step = recoveryStep,
                    catalogSessionEpoch = transferIdentity.sessionEpoch,
                    fileKey = nextFile.key(request.identity.deviceMac),
                    sourceSize = requireNotNull(nextFile.catalogSizeBytes),
                    controlToken = ble.token,
                    startOrigin = request.startOrigin,
                    manualSelectionId = request.manualSelectionId,
                    originalResumeFence = request.originalResumeFence,
                )
                return true
            }
            recoveryExitConfirmed = true
            pendingRecovery = Mr20WifiRecoveryExit(
                identity = request.identity,
                step = recoveryStep,
                catalogSessionEpoch = transferIdentity.sessionEpoch,
                fileKey = nextFile.key(request.identity.deviceMac),
                sourceSize = requireNotNull(nextFile.catalogSizeBytes),
                controlToken = ble.token,
                startOrigin = request.startOrigin,
                manualSelectionId = request.manualSelectionId,
                originalResumeFence = request.originalResumeFence,
            )
            return true
        }

        /**
         * An open failure means nothing has arrived yet: no declared length, no socket bytes, and
         * W sent while the length is still 0 in AwaitingLength or in a zero-length Receiving
         * state.
         */
        private fun isCurrentFileOpenFailure(): Boolean =
            !stateMachine.hasDeclaredLength &&
                socketRxBytes == 0L &&
                isMr20WifiFileOpenFailureWindow(wSent, authoritativeLength, stateMachine.state)

        suspend fun commitCurrentFile(lastFile: Boolean): ImportedRecordingEvent {
            val currentSession = sinkSession ?: throw TransferFailure("recording sink session missing")
            // A non-final file commits through appendIfOpen, which fails with CancelRequested once
            // a cancel or pause holds the terminal claim; the final file instead takes the commit
            // claim and attaches an end-marker loss acceptance.
            if (!lastFile) {
                val appendedEvent = Ref.ObjectRef<ImportedRecordingEvent>()
                return when (terminalArbiter.appendIfOpen {
                    appendedEvent.element = currentSession.commit(authoritativeLength).committedEvent()
                    true
                }) {
                    Mr20WifiAppendResult.APPENDED -> appendedEvent.element
                        ?: throw TransferFailure("recording commit event missing")

                    Mr20WifiAppendResult.TERMINAL_CLAIMED -> throw CancelRequested()
                    Mr20WifiAppendResult.APPEND_FAILED ->
                        throw TransferFailure("task commit operation failed")
                }
            }
            if (!terminalArbiter.claimCommit()) throw CancelRequested()
            // Length and SHA-256 are measured before the commit, so the acceptance describes the
            // bytes the commit promotes.
            val partBytesBeforeCommit = currentSession.partFile.length()
            val actualSha256 = currentSession.partFile.sha256Hex()
            return currentSession.commit(
                authoritativeSizeBytes = authoritativeLength,
                acceptedLoss = Mr20PlayableLossAcceptance.endMarker(
                    declared = authoritativeLength,
                    received = partBytesBeforeCommit,
                    sha256 = actualSha256,
                    signal = "wifi_end_marker",
                    declaredKnown = stateMachine.hasDeclaredLength,

                    currentSourceFact = sinkRequest?.currentSourceFact,
                ),
            ).committedEvent()
        }

        /**
         * Success records the ledger commit with the accepted-loss byte count, or the declared
         * length when none; Failed and Rejected record the current .part size and throw
         * TransferFailure with the sink's reason.
         */
        fun RecordingCommitResult.committedEvent(): ImportedRecordingEvent =
            when (this) {
                is RecordingCommitResult.Success -> {
                    diagnostics.ledgerCommitted(file, event.recording.acceptedLoss?.receivedBytes ?: authoritativeLength)
                    event
                }

                is RecordingCommitResult.Failed -> {
                    val receivedBytes = sinkSession?.partFile?.length() ?: 0L
                    diagnostics.ledgerFailed(file, receivedBytes, mr20TransferReasonCode(reason))
                    throw TransferFailure(reason)
                }

                is RecordingCommitResult.Rejected -> {
                    val receivedBytes = sinkSession?.partFile?.length() ?: 0L
                    diagnostics.ledgerFailed(file, receivedBytes, mr20TransferReasonCode(reason))
                    throw TransferFailure(reason)
                }
            }

        /**
         * Clears every per-file field (offsets, counters, flags, reader, sink, arbiter) so nothing
         * from the previous file leaks into the next; the lease, socket and Wi-Fi flags are kept
         * because they span files.
         */
        private fun resetForFile(index: Int, nextFile: ImportTaskFile) {
            currentFileIndex = index
            file = nextFile
            val recoveryNotice = request.recoveryNotice
            // A recovery notice only applies to the file it was recorded for.
            this.recoveryNotice = recoveryNotice?.takeIf { it.fileKey == file.key(request.identity.deviceMac) }
            stateMachine = Mr20WifiTransferStateMachine(requireNotNull(file.catalogSizeBytes))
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
            shutSettled = CompletableDeferred()
            authoritativeLength = 0L
            socketRxBytes = 0L
            socketWrittenBytes = 0L
            socketWriteFailures = 0L
            byteReconciled = false
            markerSeen = false
            offSeen = false
            fileOpenFailureLogged = false
            // Reset so closeWifiAuthoritatively can run again for this file.
            controlExitVerified = false
            // The probe index is the file's position in the whole batch, one-based.
            pipe = Mr20WifiPipeScope(
                nextFile,
                firstBatchFileIndex + index + 1,
                Mr20WifiPipeProbe(nowMs = platform::nowMs),
            )
        }

        suspend fun prepareWifi() {
            // Clears the Wi-Fi flags and the loss markers left by an earlier channel before a new
            // negotiation.
            wificSent = false
            wifiCloseConfirmed = false
            wifiOpened = false
            networkLost.set(false)
            wifiNegotiationStartedAtMs = platform.nowMs()
            wifiNegotiationInProgress = true
            networkReleaseExpected.set(false)
            diagnostics.wifiNegotiation(file, "query_initial_state", wifiElapsedMs(), TransferResult.START)
            writeCommand("WIFIS_INITIAL", "YJJ_BLE&WIFIS")
            // The device must first report WIFIS 0; any other state fails the negotiation instead
            // of reusing a Wi-Fi session the device did not newly open.
            checkOrFail(awaitWifiState() == 0, "MR20 Wi-Fi session was not independently closed")
            readFreshCredentialsAndRepairIfProven()
            writeCommand("WIFIO", "YJJ_BLE&WIFIO")
            // wifiOpened is set right after WIFIO is written, before the ack, so cleanup closes
            // device Wi-Fi even when no ack arrives.
            wifiOpened = true
            awaitExactControl("YJJ_DEV&WIFIO", WIFI_CONTROL_TIMEOUT_MS)
            diagnostics.wifiNegotiation(file, "ap_open_ack", wifiElapsedMs(), TransferResult.SUCCESS)
            // Bounded by WIFI_OPEN_TIMEOUT_MS (20 s); only that timeout raises the opening error.
            withTimeoutOrNull(WIFI_OPEN_TIMEOUT_MS) { awaitWifiState() != 0 }
                ?: throw TransferFailure("device Wi-Fi opening timeout")
            writeCommand("WIFI_INFO", "YJJ_BLE&WIFI")
            val credentials = awaitCredentials()
            diagnostics.wifiNegotiation(file, "credentials_received", wifiElapsedMs(), TransferResult.SUCCESS)
            checkResult(stateMachine.onDeviceWifiOpened(transferIdentity))
            // The gateway acquires the device network and reports later loss through a NetworkLost
            // event.
            val networkResult = awaitNetworkApproval(credentials ?: throw TransferFailure("MR20 Wi-Fi credentials unavailable"))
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
            hotspotBound = true
            diagnostics.hotspotBound(file, networkGeneration, true, false)
            diagnostics.wifiNegotiation(file, "network_available", wifiElapsedMs(), TransferResult.SUCCESS)
            publishTransferStatus(true)
            platform.log(false, "MR20 Wi-Fi \u6307\u5b9a Network \u5df2\u53d6\u5f97: elapsed=${elapsedMs()}ms")
            checkResult(stateMachine.onNetworkAvailable(transferIdentity))
            // WIFIS 1 must follow the network approval before the state machine records the device
            // as connected and the socket is opened.
            awaitDeviceConnected()
            checkResult(stateMachine.onDeviceConnected(transferIdentity))
            connectFileSocket()
            checkResult(stateMachine.onSocketConnected(transferIdentity))
            wifiNegotiationInProgress = false
        }

        suspend fun connectFileSocket() {
            // The previous file's socket and reader must be gone; closeFileSocket at the end of
            // each file takes care of this.
            checkOrFail(socket == null && socketReader == null, "previous file socket has not exited")
            val lease = this.lease
                ?: throw TransferFailure("specified Wi-Fi Network lease was not adopted")
            // Returns the reason to abort the connect attempt, or null while it may go on.
            val result = socketConnector.connect(lease) {
                // Tested in order, so a cancel or pending pause wins over network loss, which wins
                // over control loss; an environment failure becomes the abort reason through its
                // message.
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
                // Any result that is not Connected is treated as Failed, and its attempt count
                // goes to diagnostics.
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
            // Cancel and environment are checked again because the connect itself may have taken
            // several attempts.
            throwIfCancellationRequested()
            ensureEnvironmentCurrent()
        }

        private suspend fun awaitNetworkApproval(credentials: Mr20WifiCredentials): Mr20WifiNetworkResult =
            coroutineScope {
                networkGateway.acquire(credentials) {
                    // Called later from the gateway; the event is stamped with the identity and
                    // generation current when it fires.
                    events.trySend(WireEvent.NetworkLost(transferIdentity, networkGeneration))
                }
            }

        suspend fun awaitDeviceConnected() {
            // Only the first WIFIS reply counts: 1 passes, while 2, for example, ends the block
            // with false and fails at once instead of being polled again.
            val ready = withTimeoutOrNull(WIFI_READY_TIMEOUT_MS) { awaitWifiState() == 1 }
            if (ready != true) throw TransferFailure("WIFIS=1 not observed")
        }

        suspend fun beginUnknownDeclarationSink(): Long {
            checkResult(stateMachine.onReceiverReady(transferIdentity))
            val request = sinkRequest ?: throw TransferFailure("recording sink request missing")
            val currentPipe = requireNotNull(pipe)
            val probe = currentPipe.probe
            probe.metadata(0L, requestOffsetBytes, keptPrefixBytes)
            // The sink opens with declared length 0 and the resume point; the device's real length
            // is passed later through observeDeclaration.
            sinkSession = sink.beginResumable(request, 0L, resumePoint, 262_144L, true, true)
                ?: throw TransferFailure("recording sink begin/resume failed")
            // beforeAppend lets the state machine refuse each chunk before it reaches disk;
            // onWritten counts written bytes, reports activity and publishes throttled progress
            // that includes the kept prefix.
            bodyWriter = Mr20WifiResumableWriter(
                session = requireNotNull(sinkSession),
                point = resumePoint,
                overlap = resumePreparation?.overlap,
                arbiter = terminalArbiter,
                beforeAppend = { count -> checkResult(stateMachine.onSocketBody(transferIdentity, count)) },
                onWritten = { count ->
                    socketWrittenBytes += count
                    probe.written(count)
                    runtime.activity(this.request.identity)
                    diagnostics.receiveProgress(
                        file,
                        socketWrittenBytes + keptPrefixBytes,
                        authoritativeLength,
                    )
                    publishTransferStatus()
                },
            )
            publishTransferStatus(true)
            // Always 0: the true length is unknown until the W reply.
            return 0L
        }

        private fun startSocketReader(authoritativeLength: Long) {
            // Socket, probe, identity and channel are captured now, so a later session restart
            // cannot redirect this reader's events into a new channel.
            val currentSocket = socket ?: throw TransferFailure("socket missing")
            val currentPipe = requireNotNull(pipe)
            val probe = currentPipe.probe
            val identity = transferIdentity
            val currentEvents = events
            socketReader = scope.launch(Dispatchers.IO) {
                runSocketReader(currentSocket, authoritativeLength, probe, this@ActiveSession, currentEvents, identity)
            }
        }

        suspend fun awaitExactBodyAndMarkerProbe(): Boolean {
            val probe = requireNotNull(pipe).probe
            var reusable = true
            var quietSeen = false
            var completion: Mr20WifiTransferState.AwaitingCompletion
            while (true) {
                // 每个 suspend 点前后都重校验 cancel 与环境。
                throwIfCancellationRequested()
                ensureEnvironmentCurrent(allowAuthorizedPayload = true)
                val event = events.receive()
                throwIfCancellationRequested()
                ensureEnvironmentCurrent(allowAuthorizedPayload = true)
                when (event) {
                    is WireEvent.Binary -> throw TransferFailure("a1 data arrived during Wi-Fi transfer")
                    is WireEvent.StateFailure -> throw event.failure
                    is WireEvent.Control -> {
                        ensureEventCurrent(event.identity)
                        val text = strictControlText(event.payload)
                        throwIfPolluted(text)
                        when {
                            text == "YJJ_DEV&OFF" -> checkResult(stateMachine.onOff(transferIdentity))

                            // The state machine validates the length text first, so toLong below
                            // runs only on a value it accepted. For example, YJJ_DEV&W&1048576
                            // sets authoritativeLength to 1048576 and passes it to the probe and
                            // the sink.
                            text.startsWith("YJJ_DEV&W&") -> {
                                checkResult(
                                    stateMachine.onLength(
                                        transferIdentity,
                                        text.substringAfterLast('&')
                                    )
                                )
                                authoritativeLength = text.substringAfterLast('&').toLong()
                                diagnostics.deviceSizeDeclared(file, authoritativeLength, requestOffsetBytes)
                                probe.metadata(authoritativeLength, requestOffsetBytes, keptPrefixBytes)
                                if (sinkSession?.observeDeclaration(authoritativeLength) != true) {
                                    throw TransferFailure("recording sink declaration failed")
                                }
                            }
                        }
                    }

                    is WireEvent.SocketBody -> {
                        ensureEventCurrent(event.identity)
                        // Received bytes are counted before the write, so the byte verdict can
                        // compare socket receipt with disk writes.
                        socketRxBytes += event.payload.size
                        probe.consumed(event.payload.size)
                        probe.appendStarted()
                        val appendResult = try {
                            requireNotNull(bodyWriter).accept(event.payload)
                        } finally {
                            probe.appendFinished()
                        }
                        when (appendResult) {
                            Mr20WifiResumableWriter.Result.ACCEPTED -> Unit
                            Mr20WifiResumableWriter.Result.CANCELLED -> throw CancelRequested()
                            Mr20WifiResumableWriter.Result.LOCAL_IO_FAILED -> {
                                socketWriteFailures += 1
                                throw TransferFailure("recording sink append failed")
                            }
                            Mr20WifiResumableWriter.Result.OVERLAP_MISMATCH ->
                                throw TransferFailure("Wi-Fi resume overlap mismatch")
                            Mr20WifiResumableWriter.Result.PREFIX_REJECTED ->
                                throw TransferFailure("Wi-Fi overlap mismatch or promotion rejected")
                        }
                    }

                    is WireEvent.Marker -> {
                        ensureEventCurrent(event.identity)
                        val writer = bodyWriter
                            ?: throw TransferFailure("Wi-Fi receive writer missing")
                        // A refused end marker is reported with the same reason as an overlap
                        // mismatch.
                        if (!writer.onEndMarker()) {
                            throw TransferFailure("Wi-Fi resume overlap mismatch")
                        }
                        checkResult(stateMachine.onMarker(transferIdentity))
                    }

                    is WireEvent.SocketQuiet -> {
                        ensureEventCurrent(event.identity)
                        reusable = event.reusable
                        quietSeen = true
                    }
                    is WireEvent.SocketFailed -> throw TransferFailure(event.reason)

                    is WireEvent.WriteCompleted -> {
                        // A failed GATT write during the body does not stop the body; it marks
                        // control lost, and the commit path deals with that afterwards.
                        ensureEventCurrent(event.identity)
                        if (!event.success) controlLinkLost.set(true)
                    }
                    is WireEvent.Disconnected -> {
                        ensureEventCurrent(event.identity)
                        controlLinkLost.set(true)
                    }
                    is WireEvent.NetworkLost -> {
                        if (isCurrentNetworkLost(event)) {
                            throw TransferFailure("specified Wi-Fi Network lost")
                        }
                    }
                    is WireEvent.Pause -> Unit
                    is WireEvent.HostLost -> throw TransferFailure("import foreground host lost")
                    is WireEvent.Cancel -> throw CancelRequested()
                }
                // The loop ends only when the reader has gone quiet and the state machine is in
                // AwaitingCompletion; either one alone keeps waiting.
                val state = stateMachine.state
                if (quietSeen && state is Mr20WifiTransferState.AwaitingCompletion) {
                    completion = state
                    break
                }
                if (state is Mr20WifiTransferState.Failed) {
                    throw TransferFailure(state.reason)
                }
            }
            markerSeen = completion.markerSeen
            offSeen = completion.offSeen

            // OFF/marker 仅诊断，正文精确无损才提交。
            if (!markerSeen) {
                platform.log(true, "MR20 Wi-Fi 当前结束标记缺失，不能提交接收")
            }
            if (!offSeen) {
                platform.log(true, "MR20 Wi-Fi OFF 未到，仅记诊断，不阻塞精确正文提交")
            }
            // The commit also requires the writer's overlap check to have passed, whatever the
            // marker and OFF state.
            if (bodyWriter?.overlapVerified != true) {
                throw TransferFailure("Wi-Fi overlap incomplete")
            }
            checkResult(stateMachine.onCompletionQuiet(transferIdentity))
            // The reader is joined so it produces no further socket events before closeFileSocket.
            socketReader?.join()
            return reusable
        }

        // Sends WIFIC and waits for its ack, then requires STE to read zero before the exit counts as verified.
        suspend fun closeWifiAuthoritatively() {
            // After a verified exit this returns at once, so end-of-batch, boundary and
            // durable-completion callers close at most once per file.
            if (controlExitVerified) {
                return
            }
            // Set before the write, so cleanup never sends WIFIC a second time, even when this
            // write fails.
            wificSent = true
            writeCommand("WIFIC", "YJJ_BLE&WIFIC")
            diagnostics.teardownStep(file, "wific_write", elapsedMs(), TransferResult.SUCCESS)
            try {
                // Network loss is tolerated while waiting for the ack, because the hotspot is
                // expected to disappear.
                awaitExactControl("YJJ_DEV&WIFIC", WIFI_CLOSE_TIMEOUT_MS, true)
            } catch (failure: Throwable) {
                diagnostics.teardownStep(
                    file,
                    "wific_ack",
                    elapsedMs(),
                    diagnosticFailureResult(failure),
                    mr20TransferReasonCode(failure.message ?: ""),
                    failure.javaClass.name
                )
                throw failure
            }
            wifiCloseConfirmed = true
            diagnostics.teardownStep(file, "wific_ack", elapsedMs(), TransferResult.SUCCESS)
            // Socket and lease are released after the ack and before STE is queried.
            cleanupNetworkResources()
            writeCommand("STE_AFTER_WIFIC", "YJJ_BLE&STE")
            try {
                awaitSteZero(true)
            } catch (failure: Throwable) {
                diagnostics.teardownStep(
                    file,
                    "ste_zero_after_wifi_close",
                    elapsedMs(),
                    diagnosticFailureResult(failure),
                    mr20TransferReasonCode(failure.message ?: ""),
                    failure.javaClass.name
                )
                throw failure
            }
            diagnostics.teardownStep(file, "ste_zero_after_wifi_close", elapsedMs(), TransferResult.SUCCESS)
            controlExitVerified = true
        }

        suspend fun finalizeCommittedTask(event: ImportedRecordingEvent) {
            // applyMr20WifiTaskCommit gets up to TASK_FINALIZATION_ATTEMPTS (2) tries. A persist
            // failure becomes a reason with the detail cut to 80 characters, and a rejection
            // becomes a reason with its lower-cased name.
            when (val result = applyMr20WifiTaskCommit(TASK_FINALIZATION_ATTEMPTS) {
                applyCommitted(event)
            }) {
                is ImportTaskApplyResult.Applied -> Unit
                is ImportTaskApplyResult.PersistFailed ->
                    throw TransferFailure("commit_persist_failed_${result.detail.take(80)}")
                is ImportTaskApplyResult.Rejected ->
                    throw TransferFailure("commit_rejected_${result.reason.name.lowercase()}")
            }
        }

        suspend fun settleCancellation() {
            stateMachine.cancel(transferIdentity)
            emitCurrentByteFailure("cancelled")
            // The helper is told whether a body was mid-flight (W sent, payload incomplete) and
            // whether Wi-Fi was opened, and is given the restore, close, teardown and cleanup
            // steps; it returns whether the cancel can be confirmed.
            cancelSettlementConfirmed = settleMr20WifiCancellation(
                wSent && !payloadComplete,
                wifiOpened,
                { restoreControlForExit() },
                ::closeWifiAuthoritatively,
                { polluted },
                ::teardownPollutedSession,
                ::settleFailureOnCurrentControl,
                { restoreControlForExit(forceFresh = true) }
            )
            // A sink that cannot checkpoint makes the cancel unconfirmed, even if the device side
            // settled.
            if (!checkpointCurrentSink()) {
                cancelSettlementConfirmed = false
            }
            sinkSession = null
            platform.log(
                false,
                "MR20 Wi-Fi 取消收尾: ${request.identity.toLogString()} " +
                    "confirmed=$cancelSettlementConfirmed elapsed=${elapsedMs()}ms"
            )
        }

        suspend fun settleFailure(): Boolean {
            if (handoffPreparationRecovery) {
                cleanupNetworkResources()
                sinkSession = null
                return recoveryLocalResourcesExited() &&
                    restoreControlForExit(forceFresh = true)
            }
            // A lost control link that is no longer current but may be recovered: release the
            // network, restore control for exit, then turn any pending pause into a cancel.
            if (controlLinkLost.get() &&
                !controlSessionCurrent() &&
                controlRecoveryAdmitted()
            ) {
                cleanupNetworkResources()
                val restored = restoreControlForExit()
                pauseGate.consume { cancellationRequested.set(true) }
                sinkSession = null
                return restored
            }
            // The result is used as it stands when the file was released, when the session is
            // polluted, or when local resources are still held.
            val fileReleased = settleFailureOnCurrentControl()
            return when {
                fileReleased || polluted || !recoveryLocalResourcesExited() -> fileReleased
                // If cleanup over control failed but an owned continuation is still current, a
                // fresh session is forced, and success counts only if no pause became a cancel
                // meanwhile.
                cleanupControlFailed &&
                    ownedContinuationCurrent() &&
                    controlRecoveryAdmitted() -> {
                    val forceFreshClosed = restoreControlForExit(forceFresh = true)
                    pauseGate.consume { cancellationRequested.set(true) }
                    forceFreshClosed && !cancellationRequested.get()
                }
                controlLinkLost.get() &&
                !controlSessionCurrent() &&
                controlRecoveryAdmitted() -> {
                    val restored = restoreControlForExit()
                    pauseGate.consume { cancellationRequested.set(true) }
                    restored && !cancellationRequested.get()
                }
                else -> false
            }
        }

        internal suspend fun settleFailureOnCurrentControl(): Boolean {
            var complete = true
            // A transfer cut mid-body sends SHUT once and needs both the settled write and the
            // device's SHUT ack; missing either leaves complete false.
            if (wSent && !payloadComplete) {
                val writable = platform.controlReady() && sendShutOnce()
                complete = writable && awaitShutAfterActualWrite()
            }
            // Network resources are released before the device-side cleanup commands are sent.
            cleanupNetworkResources()
            sinkSession = null
            if (polluted) {
                teardownPollutedSession()
                return false
            }
            // Device Wi-Fi close and STE 0 are required when Wi-Fi was opened or a continuation
            // was reserved; WIFIC is sent here only if no earlier step sent it.
            if (wifiOpened || recoveryReserved) {
                // Confirmable device cleanup needs a ready control channel.
                if (!platform.controlReady()) return false
                if (!wificSent) complete = closeDeviceWifiForCleanup() && complete
                // An unconfirmed WIFIC, including an earlier one that timed out, stops the cleanup
                // before STE.
                if (!wifiCloseConfirmed) return false
                if (!sendCleanupCommand("YJJ_BLE&STE")) return false
                complete = awaitCleanupControl("YJJ_DEV&STE&0", STE_TIMEOUT_MS) && complete
            }
            return complete && !polluted && !localCleanupFailed
        }

        // Marks the session polluted, tears it down and reports the batch failure.
        internal suspend fun settlePollutedSession(reason: String) {
            polluted = true
            stateMachine.pollute(transferIdentity, reason)
            val invalidated = teardownPollutedSession()
            notifyBatchFailure(
                if (invalidated) "MR20 Wi-Fi file session polluted"
                else "MR20 Wi-Fi file session polluted and GATT invalidation failed"
            )
        }

        internal suspend fun teardownPollutedSession(): Boolean {
            // 只执行一次；重复调用返回首次的失效确认结果。
            if (pollutedTeardownAttempted) return pollutedTeardownConfirmed
            polluted = true
            pollutedTeardownAttempted = true
            // The tap is removed and the channel closed first, so no further events reach this
            // session while it is torn down.
            ble.setFileTransferTap(null)
            events.close()
            cleanupNetworkResources()
            discardUncommittedSink()
            // 丢弃未提交的暂存数据后，使旧会话的 GATT 失效。
            pollutedTeardownConfirmed = platform.invalidate(
                mac = request.identity.deviceMac, control = ble, epoch = transferIdentity.sessionEpoch
            )
            diagnostics.teardownStep(file, "invalidate_old_session", elapsedMs(),
                if (pollutedTeardownConfirmed) TransferResult.SUCCESS else TransferResult.FAILURE,
                if (pollutedTeardownConfirmed) null else "session_invalidation_failed")
            if (!pollutedTeardownConfirmed) platform.log(true, "MR20 Wi-Fi 污染会话 GATT 失效未确认: ${request.identity.toLogString()}")
            return pollutedTeardownConfirmed
        }

        internal suspend fun finalizeFileOpenFailure(): ImportTaskApplyResult {
            // Tries to record the open failure up to twice while persisting fails.
            var outcome: ImportTaskApplyResult = ImportTaskApplyResult.PersistFailed("not_attempted")
            // Stops at the first result that is not PersistFailed; after two persist failures the
            // last one is returned.
            repeat(TASK_FINALIZATION_ATTEMPTS) {
                outcome = lifecycle.onFileOpenFailed(file, request.identity)
                if (outcome !is ImportTaskApplyResult.PersistFailed) return outcome
            }
            return outcome
        }

        /**
         * Reconnects the control link into a new session epoch, resets the per-session state and
         * recovers the device. Returns false when the restart or the recovery fails.
         */
        suspend fun startFreshSessionAfterFileOpenFailure(): Boolean {
            throwIfCancellationRequested()
            val previousControl = ble
            val previousIdentity = transferIdentity
            // The reconnect is keyed to the previous client and epoch and is bounded by
            // SESSION_RESTART_TIMEOUT_MS (25 s).
            val reconnected = platform.reconnect(
                request.identity.deviceMac,
                previousControl,
                previousIdentity.sessionEpoch,
                SESSION_RESTART_TIMEOUT_MS,
            ) ?: run {
                diagnostics.teardownStep(
                    file = file,
                    step = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.FAILURE,
                    reasonCode = "session_restart_failed",
                )
                return false
            }
            throwIfCancellationRequested()
            if (!reconnected.awaitAudioNotifyReady(AUDIO_READY_TIMEOUT_MS)) {
                diagnostics.teardownStep(
                    file = file,
                    step = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.FAILURE,
                    reasonCode = "audio_notify_not_ready",
                )
                return false
            }
            val identity = Mr20TransferIdentity(request.identity, reconnected.currentSessionEpoch())
            // A reconnect that kept the old epoch is refused, because events from the polluted
            // session could not be told apart from new ones.
            if (identity.sessionEpoch == previousIdentity.sessionEpoch) {
                diagnostics.teardownStep(
                    file = file,
                    step = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.FAILURE,
                    reasonCode = "session_epoch_unchanged",
                )
                return false
            }
            // The new channel, identity and tap replace the old ones together, and every link and
            // Wi-Fi flag is reset to the state of a fresh session.
            val newEvents = Channel<WireEvent>(Channel.UNLIMITED)
            ble = reconnected
            transferIdentity = identity
            events = newEvents
            networkLost.set(false)
            controlLinkLost.set(false)
            polluted = false
            pollutedTeardownAttempted = false
            pollutedTeardownConfirmed = false
            wifiOpened = false
            wificSent = false
            wifiCloseConfirmed = false
            lastWifiState = null
            lastDiagnosticWifiState = null
            reconnected.setFileTransferTap(listener(identity, newEvents))
            return try {
                ensureEnvironmentCurrent()
                platform.log(
                    false,
                    "MR20 Wi-Fi U&ERR 后已切换文件会话: ${request.identity.toLogString()} oldSession=${previousIdentity.sessionEpoch} newSession=${identity.sessionEpoch}",
                )
                awaitQuiet()
                // The fresh session must report STE 0 and have any residual device Wi-Fi closed
                // before it counts as restored.
                writeCommand("STE_RECOVERY", "YJJ_BLE&STE")
                awaitSteZero()
                closeResidualWifiAfterSessionRestart()
                awaitQuiet()
                diagnostics.teardownStep(
                    file = file,
                    step = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.SUCCESS,
                )
                // Marking the boundary verified and requesting the BLE yield makes runTransfer
                // hand the next file to BLE rather than reopen Wi-Fi in this session.
                controlExitVerified = true
                yieldBleAfterControlRestore = true
                true
            } catch (error: CancelRequested) {
                throw error
            } catch (error: Throwable) {
                platform.log(
                    true,
                    "MR20 Wi-Fi U&ERR 后新会话恢复失败: kind=${error::class.java.simpleName}",
                )
                diagnostics.teardownStep(
                    file = file,
                    step = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.FAILURE,
                    reasonCode = mr20TransferReasonCode(error.message.orEmpty()),
                    exceptionClass = error::class.java.name,
                )
                polluted = true
                teardownPollutedSession()
                false
            }
        }

    private fun discardUncommittedSink() {

        val current = sinkSession ?: return

        // sinkSession is cleared whether or not the discard succeeds; a failure is only recorded
        // in diagnostics and logged.
        val cleaned = current.discardUncommitted()

        diagnostics.teardownStep(
            file = file,
            step = "discard_uncommitted_sink",
            elapsedMs = elapsedMs(),
            result = if (cleaned) TransferResult.SUCCESS else TransferResult.FAILURE,
            reasonCode = if (cleaned) null else "sink_discard_failed",
        )

        if (!cleaned) {

            platform.log(
                warning = true,
                message = "MR20 Wi-Fi 未提交临时文件回收失败: ${request.identity.toLogString()}",
            )

        }

        sinkSession = null

    }

    suspend fun closeDeviceWifiForCleanup(): Boolean {

        // After the first attempt the recorded confirmation is returned, so a WIFIC that timed out
        // keeps returning false.
        if (wificSent) return wifiCloseConfirmed

        wificSent = true

        val written = sendCleanupCommand("YJJ_BLE&WIFIC")

        diagnostics.teardownStep(
            file = file,
            step = "wific_write",
            elapsedMs = elapsedMs(),
            result = if (written) TransferResult.SUCCESS else TransferResult.FAILURE,
            reasonCode = if (written) null else "wific_write_rejected",
        )

        wifiCloseConfirmed = if (written) {

            awaitCleanupControl("YJJ_DEV&WIFIC", WIFI_CLOSE_TIMEOUT_MS)

        } else {

            false

        }

        // A write rejection or a missing ack marks cleanup over control as failed, which
        // settleFailure uses to decide on a forced fresh session.
        if (!wifiCloseConfirmed) cleanupControlFailed = true

        diagnostics.teardownStep(
            file = file,
            step = "wific_ack",
            elapsedMs = elapsedMs(),
            result = if (wifiCloseConfirmed) TransferResult.SUCCESS else TransferResult.TIMEOUT,
            reasonCode = if (wifiCloseConfirmed) null else "wific_ack_timeout",
        )

        return wifiCloseConfirmed

    }

    /**
     * True only when no local close has failed and socket, lease and reader are all gone.
     */
    fun recoveryLocalResourcesExited(): Boolean =

        !localCleanupFailed && socket == null && lease == null && socketReader == null

    suspend fun closeResidualWifiAfterSessionRestart() {

        writeCommand("WIFIS_RECOVERY", "YJJ_BLE&WIFIS")

        // Only states 1..3 can be closed explicitly; any other non-zero state is unrecoverable.
        when (val state = awaitWifiState()) {

            0 -> Unit

            in 1..3 -> {

                // In states 1..3 the device is asked to close, then closeResidualWifiClosed polls
                // until the state reads 0, all within WIFI_CLOSE_TIMEOUT_MS.
                writeCommand("WIFIC_RECOVERY", "YJJ_BLE&WIFIC")

                awaitExactControl(

                    expected = "YJJ_DEV&WIFIC", timeoutMs = WIFI_CLOSE_TIMEOUT_MS,

                    allowNetworkLost = true,

                        )

                if (withTimeoutOrNull(WIFI_CLOSE_TIMEOUT_MS) { closeResidualWifiClosed() } != true) {

                    throw TransferFailure("device Wi-Fi did not close after session restart")

                }

            }

            else -> throw TransferFailure("device Wi-Fi state $state cannot recover after session restart")

        }

        // Reset so the new session behaves as if Wi-Fi had never been opened, with the last known
        // state 0.
        wifiOpened = false

        wificSent = false

        wifiCloseConfirmed = false

        lastWifiState = 0L.toInt()

        lastDiagnosticWifiState = 0L.toInt()

    }

    suspend fun closeFileSocket() {

        val current = socket

        // A null socket counts as closed.
        val closed = runCatching { current?.close() }.isSuccess

        socket = null

        socketConnected = false

        // The reader is cancelled and joined after the socket is closed.
        socketReader?.cancelAndJoin()

        socketReader = null

        // Local cleanup failure is sticky for the rest of the session and blocks a BLE
        // continuation.
        localCleanupFailed = localCleanupFailed || !closed

        if (current != null) {

            diagnostics.teardownStep(
                file = file,
                step = "socket_close",
                elapsedMs = elapsedMs(),
                result = if (closed) TransferResult.SUCCESS else TransferResult.FAILURE,
                reasonCode = if (closed) null else "socket_close_failed",
            )

        }

        // Throws only after all local state has been cleared.
        checkOrFail(closed, "file socket close failed")

    }

    suspend fun cleanupNetworkResources() {

        // Set first, so the reader treats errors from the closing socket as expected and forwards
        // nothing.
        networkReleaseExpected.set(true)

        val currentSocket = socket

        val socketClosed = runCatching { currentSocket?.close() }.isSuccess

        if (currentSocket != null) diagnostics.teardownStep(
            file = file,
            step = "socket_close",
            elapsedMs = elapsedMs(),
            result = if (socketClosed) TransferResult.SUCCESS else TransferResult.FAILURE,
            reasonCode = if (socketClosed) null else "socket_close_failed",
                )

        socket = null

        socketConnected = false

        val currentLease = lease

        val released = runCatching { currentLease?.close() }.isSuccess

        // Unlike closeFileSocket this never throws; a close or release failure is only made sticky
        // in localCleanupFailed.
        localCleanupFailed = localCleanupFailed || !socketClosed || !released

        if (currentLease != null) diagnostics.teardownStep(
            file = file,
            step = "network_lease_close",
            elapsedMs = elapsedMs(),
            result = if (released) TransferResult.SUCCESS else TransferResult.FAILURE,
            reasonCode = if (released) null else "network_lease_close_failed",
                )

        lease = null

        hotspotBound = false

        socketReader?.cancelAndJoin()

        socketReader = null

    }

    suspend fun awaitQuiet() {

        // Bounded by QUIET_TIMEOUT_MS (2 s), while each quiet window is 300 ms, so a stream that
        // keeps producing harmless events for 2 s fails.
        val quiet = withTimeoutOrNull(QUIET_TIMEOUT_MS) { waitForNotifyQuiet() }

        if (quiet != true) throw TransferFailure("MR20 notify stream did not become quiet")

    }

    suspend fun awaitSteZero(allowNetworkLost: Boolean = false) {

        awaitControl(STE_TIMEOUT_MS, allowNetworkLost) { body ->

            when {

                // Only STE 0 passes, and unrelated lines are skipped; any other STE value, such as
                // YJJ_DEV&STE&1, fails as a recording device and blocks handoff continuation.
                body == "YJJ_DEV&STE&0" -> true

                body.startsWith("YJJ_DEV&STE&") -> throw TransferFailure(

                    message = "MR20 device is recording", blocksHandoffContinuation = true,

                        )

                else -> null

            }

        }

    }

    suspend fun awaitWifiState(credentialOperationToken: Any? = null): Int {

        val state = awaitControl(WIFI_CONTROL_TIMEOUT_MS, false, credentialOperationToken) { body ->

            when {

                // Matches one digit 0..7, so YJJ_DEV&WIFIS&2 gives 2; a WIFIS line with any other
                // suffix fails as invalid.
                WIFI_STATE.matches(body) -> body.substringAfterLast('&').toInt()

                body.startsWith("YJJ_DEV&WIFIS&") -> throw TransferFailure(

                    message = "invalid WIFIS frame", blocksHandoffContinuation = true,

                        )

                else -> null

            }

        } as Int

        // The state is stored for the status, sent to diagnostics once per change, and published.
        lastWifiState = state

        emitWifiState(state)

        publishTransferStatus(true)

        return state

    }

        suspend fun readFreshCredentialsAndRepairIfProven() {
            // Repair only when two consecutive fresh reads both show invalid-password evidence.
            val fresh = readFreshCredentials() ?: return
            // A read that fails or times out returns null, and the negotiation goes on without
            // repair.
            if (!hasInvalidMr20WifiPasswordEvidence(fresh)) return
            val secondFresh = readFreshCredentials() ?: return
            if (!hasInvalidMr20WifiPasswordEvidence(secondFresh)) return
            // Before the repair the device must report STE 0 and go quiet, with the environment
            // checked on both sides.
            ensureEnvironmentCurrent()
            writeCommand("STE_BEFORE_CREDENTIAL_REPAIR", "YJJ_BLE&STE")
            awaitSteZero()
            awaitQuiet()
            ensureEnvironmentCurrent()
            // The repair budget is spent only after these checks pass; an exhausted budget fails
            // the negotiation.
            checkOrFail(consumeWifiRepair(request!!.identity, transferIdentity!!.sessionEpoch), "Wi-Fi repair budget unavailable")
            val repairToken = Any()
            // Cleared once the operation ends so a late submission no longer claims the token.
            val borrowed = AtomicBoolean(true)
            // The reply wait accepts any control line stamped with repairToken, for up to 20 s; a
            // timeout leaves synced null.
            val synced = try {
                writeCommand(
                    kind = "WIFI_CREDENTIAL_REPAIR",
                    command = String(Mr20DeviceProtocol().buildSyncWifiCredentials(), Charsets.UTF_8),
                    additionalGuard = { borrowed.get() },
                    submitted = { if (borrowed.get()) submittedCredentialOperationToken = repairToken },
                )
                withTimeoutOrNull(20_000L) {
                    awaitControlReply(repairToken, { true }, false)
                }
            } finally {
                borrowed.set(false)
                if (submittedCredentialOperationToken === repairToken) submittedCredentialOperationToken = null
            }
            checkOrFail(synced == true, "Wi-Fi credential repair not confirmed")
            // A strict read makes a missing reply throw instead of returning null.
            val repaired = readFreshCredentials(strict = true) ?: throw TransferFailure("repaired credentials unavailable")
            checkOrFail(parseMr20WifiCredentials(repaired) != null, "repaired Wi-Fi credentials invalid")
        }

        private suspend fun readFreshCredentials(strict: Boolean = false): String? {
            // A fresh token object per read, so only replies to this write are matched.
            val operationToken = Any()
            val borrowed = AtomicBoolean(true)
            try {
                writeCommand(
                    kind = "WIFI_INFO_FRESH",
                    command = "YJJ_BLE&WIFI",
                    additionalGuard = { borrowed.get() },
                    submitted = { if (borrowed.get()) submittedCredentialOperationToken = operationToken },
                )
                // Only replies stamped with this read's token and carrying the WIFI prefix count;
                // a leftover reply to an earlier read carries a different token and is skipped.
                return awaitControl(WIFI_CONTROL_TIMEOUT_MS, credentialOperationToken = operationToken) { line ->
                    line.takeIf { it.startsWith("YJJ_DEV&WIFI&") }
                }
            } catch (failure: ControlReplyUnavailable) {
                if (strict) throw failure
                return null
            } finally {
                borrowed.set(false)
                if (submittedCredentialOperationToken === operationToken) submittedCredentialOperationToken = null
            }
        }

        /**
         * The first WIFI line decides: a valid tuple returns credentials, while an invalid one
         * fails with blocksHandoffContinuation.
         */
        private suspend fun awaitCredentials(): Mr20WifiCredentials? =
            awaitControl(WIFI_CONTROL_TIMEOUT_MS) { line ->
                if (!line.startsWith("YJJ_DEV&WIFI&")) null else parseMr20WifiCredentials(line)
                    ?: throw TransferFailure("invalid Wi-Fi credential frame", blocksHandoffContinuation = true)
            }

        suspend fun awaitExactControl(expected: String, timeoutMs: Long, allowNetworkLost: Boolean = false) {
            awaitControl(timeoutMs, allowNetworkLost) { text ->
                if (text == expected) true else null
            }
        }

        /**
         * The predicate returns null to keep waiting and a value to finish; on timeout
         * ControlReplyUnavailable is thrown.
         */
        suspend fun <T> awaitControl(
            timeoutMs: Long,
            allowNetworkLost: Boolean = false,
            credentialOperationToken: Any? = null,
            predicate: (String) -> T
        ): T {
            return withTimeoutOrNull(timeoutMs) {
                awaitControlReply(
                    expectedCredentialOperationToken = credentialOperationToken,
                    predicate = predicate,
                    allowNetworkLost = allowNetworkLost
                )
            } ?: throw ControlReplyUnavailable("control response timeout")
        }

        /**
         * Unlike awaitExactControl, a timeout returns false instead of throwing.
         */
        suspend fun awaitCleanupControl(
            expected: String,
            timeoutMs: Long
        ): Boolean {
            return withTimeoutOrNull(timeoutMs) {
                awaitCleanupReply(expected)
            } ?: false
        }

        fun sendShutOnce(): Boolean {
            // At most one SHUT per file, reset by resetForFile; a repeated call returns true
            // without writing, and the write callback completes shutSettled.
            if (shutSent) return true
            shutSent = true
            shutSettled = CompletableDeferred()
            val accepted = platform.controlReady() && ble.write(
                "YJJ_BLE&SHUT".toByteArray()
            ) {
                shutSettled.complete(Unit)
            }
            if (!accepted) cleanupControlFailed = true
            diagnostics.teardownStep(
                file = file,
                step = "shut_write",
                elapsedMs = elapsedMs(),
                result = if (accepted) TransferResult.SUCCESS else TransferResult.FAILURE,
                reasonCode = if (accepted) null else "shut_write_rejected"
            )
            return accepted
        }

        suspend fun awaitShutAfterActualWrite(): Boolean {
            // Waits up to 10 s for the SHUT write to settle, then up to 5 s for the device's SHUT
            // ack; a miss at either step marks cleanup over control as failed.
            val writeSettled = withTimeoutOrNull(SHUT_WRITE_SETTLE_TIMEOUT_MS) {
                shutSettled.await()
            } != null
            if (!writeSettled) {
                cleanupControlFailed = true
                diagnostics.teardownStep(
                    file = file,
                    step = "shut_write_settle",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.TIMEOUT,
                    reasonCode = "shut_write_timeout"
                )
                return false
            }
            val acknowledged = awaitCleanupControl(
                "YJJ_DEV&SHUT",
                SHUT_ACK_TIMEOUT_MS
            )
            if (!acknowledged) cleanupControlFailed = true
            diagnostics.teardownStep(
                file = file,
                step = "shut_ack",
                elapsedMs = elapsedMs(),
                result = if (acknowledged) TransferResult.SUCCESS else TransferResult.TIMEOUT,
                reasonCode = if (acknowledged) null else "shut_ack_timeout"
            )
            return acknowledged
        }

        fun sendCleanupCommand(command: String): Boolean {
            // Unlike writeCommand this never throws; a failing guard or a rejected write returns
            // false.
            if (
                !ownerCurrent() ||
                !platform.permissionsReady() ||
                !controlSessionCurrent()
            ) return false
            return ble.write(command.toByteArray())
        }

        suspend fun writeCommand(
            kind: String,
            command: String,
            additionalGuard: () -> Boolean = { true },
            submitted: (() -> Unit)? = null
        ) {
            // Every command first checks cancel and the environment, so nothing is written after a
            // cancel or an identity change.
            throwIfCancellationRequested()
            ensureEnvironmentCurrent()
            emitCommand(kind, "requested")
            when (kind) {
                "W" -> {
                    // For W, wSent stays false until the guarded write is actually submitted, so
                    // the listener drops W replies that arrive earlier.
                    wSent = false
                    val key = file.key(request.identity.deviceMac)
                    // The admission decides whether the file may still be sent; the write uses its guard and callbacks.
                    val accepted = submitImportDownload(
                        request.admission,
                        additionalGuard = {
                            ensureEnvironmentCurrent()
                            !cancellationRequested.get() &&
                                request.admission?.canSendFile(key) != false
                        },
                        enqueue = { guard, rejected, submittedCallback ->
                            ble.writeGuardedRetryable(command.toByteArray(), guard, rejected) {
                                // Runs on submission; the guard above rechecks the environment,
                                // cancel and the per-file admission at that moment.
                                wSent = true
                                emitCommand(kind, "submitted")
                                submittedCallback()
                            }.also { emitCommand(kind, if (it) "queue_accepted" else "queue_rejected") }
                        }
                    )
                    // A refused submission carries the admission's rejection message and failure
                    // block when it has one.
                    if (!accepted) {
                        val rejection = request.admission?.rejectionBlock()
                        throw TransferFailure(
                            rejection?.message ?: "W file permission changed before submission",
                            transferBlock = rejection?.failure
                        )
                    }
                    runtime.activity(request.identity)
                }

                "WIFI_INFO_FRESH" -> {
                    // A credential read goes out once, and only while the operation still holds
                    // its token and owner, control session, permissions, host, cancel and pause
                    // all still allow it.
                    val accepted = ble.writeGuardedOnce(command.toByteArray(), {
                        additionalGuard() &&
                            ownerCurrent(requireStableBinding = true) &&
                            controlSessionCurrent() &&
                            platform.permissionsReady() &&
                            runtime.isReady(request.identity) &&
                            !cancellationRequested.get() &&
                            !pauseGate.hasPendingRequest()
                    }, {}) {
                        submitted?.invoke()
                        emitCommand(kind, "submitted")
                    }
                    emitCommand(kind, if (accepted) "queue_accepted" else "queue_rejected")
                    if (!accepted) throw TransferFailure("$kind write rejected")
                    runtime.activity(request.identity)
                }

                "WIFI_CREDENTIAL_REPAIR" -> {
                    // A repair write also needs the recovery allowance, and may go out only before
                    // W and before any socket is connected.
                    val accepted = ble.writeGuardedOnce(command.toByteArray(), {
                        additionalGuard() &&
                            ownerCurrent(requireStableBinding = true) &&
                            controlSessionCurrent() &&
                            platform.permissionsReady() &&
                            platform.controlRecoveryAllowed() &&
                            !cancellationRequested.get() &&
                            !pauseGate.hasPendingRequest() &&
                            !wSent &&
                            !socketConnected
                    }, {}) {
                        submitted?.invoke()
                        emitCommand(kind, "submitted")
                    }
                    emitCommand(kind, if (accepted) "queue_accepted" else "queue_rejected")
                    if (!accepted) throw TransferFailure("credential repair write rejected")
                    runtime.activity(request.identity)
                }

                else -> {
                    // Other commands are plain writes; a rejection throws.
                    val accepted = ble.write(command.toByteArray())
                    emitCommand(kind, if (accepted) "queue_accepted" else "queue_rejected")
                    if (!accepted) throw TransferFailure("$kind write rejected")
                    runtime.activity(request.identity)
                }
            }
        }

        // Control replies must be non-empty printable ASCII and carry the device prefix.
        fun strictControlText(payload: ByteArray): String {
            // For example, a payload containing 0x0A or any byte above 0x7E is rejected as invalid
            // encoding.
            if (
                payload.isEmpty() ||
                payload.any { it.toInt() and 0xff !in 0x20..0x7e }
            ) throw ControlReplyUnavailable(
                message = "invalid control encoding",
                blocksHandoffContinuation = true
            )
            val value = String(payload, Charsets.UTF_8)
            if (!value.startsWith("YJJ_DEV&")) {
                throw ControlReplyUnavailable(
                    message = "unsupported control prefix",
                    blocksHandoffContinuation = true
                )
            }
            return value
        }

        fun throwIfPolluted(text: String) {
            // U&ERR always throws SessionPolluted; the open-failure diagnostic is logged at most
            // once per file, and only inside the open-failure window.
            if (text == "YJJ_DEV&U&ERR") {
                if (isCurrentFileOpenFailure() && !fileOpenFailureLogged) {
                    diagnostics.fileOpenRejected(
                        file = file,
                        index = firstBatchFileIndex + currentFileIndex + 1,
                        resumeOffset = 0L
                    )
                    fileOpenFailureLogged = true
                }
                throw SessionPolluted("U&ERR")
            }
        }

        fun listener(
            identity: Mr20TransferIdentity,
            target: Channel<WireEvent>
        ): BleClient.Listener = ActiveSessionListener(this, identity, target)

        private fun ownerCurrent(
            requireStableBinding: Boolean = false
        ): Boolean = platform.ownerCurrent(
            transferIdentity.task,
            continuityOwner,
            requireStableBinding
        )

        fun controlSessionCurrent(): Boolean {
            // Same client instance by token, same BLE epoch as the transfer identity, and control
            // ready.
            return platform.control()?.token === ble.token &&
                ble.currentSessionEpoch() == transferIdentity.sessionEpoch &&
                platform.controlReady()
        }

        private fun controlRecoveryAdmitted(): Boolean {
            // Recovery needs no cancel or pending pause, a stable current owner, permissions and
            // the platform's recovery allowance.
            return !cancellationRequested.get() && !terminalArbiter.cancellationClaimed() &&
                !pauseGate.hasPendingRequest() &&
                ownerCurrent(requireStableBinding = true) && platform.permissionsReady() &&
                platform.controlRecoveryAllowed() &&
                (!verifyingOwnedContinuation || ownedContinuationCurrent())
        }

        /**
         * True only when a continuation was reserved for a file that ownedContinuationAdmitted
         * still accepts.
         */
        private fun ownedContinuationCurrent(): Boolean =
            recoveryReserved && ownedRecoveryFile?.let { file ->
                ownedContinuationAdmitted(request, file)
            } == true

        suspend fun restoreControlForExit(forceFresh: Boolean = false): Boolean {
            val expectedIdentity = transferIdentity
            val expectedBle = ble
            // A forced restore also needs a current owned continuation in addition to normal
            // recovery admission.
            val admitted = {
                controlRecoveryAdmitted() &&
                    (!forceFresh && !handoffPreparationRecovery ||
                        ownedContinuationCurrent())
            }
            // When no reconnect ran or it returned null, the current client is kept; a forced
            // restore that has lost admission must be due to a claimed cancellation, and ends as
            // CancelRequested.
            fun restoredControlFallback(): Mr20WifiControl {
                if (forceFresh && !controlRecoveryAdmitted()) {
                    check(terminalArbiter.cancellationClaimed())
                    throw CancelRequested()
                }
                return ble
            }
            val restored = try {
                controlRecoveryAttempt.recover(
                    admitted = admitted,
                    reconnect = {
                        // A forced or lost control link is reconnected into a new session; otherwise
                        // the current link is kept.
                        val restoredControl = (
                            if (forceFresh || !platform.controlReady()) {
                                platform.reconnect(request.identity.deviceMac, expectedBle, expectedIdentity.sessionEpoch, SESSION_RESTART_TIMEOUT_MS, admitted)
                            } else null
                        ) ?: restoredControlFallback()
                        if (restoredControl !== expectedBle) {
                            // Only a new client instance changes ble and the identity; a reconnect
                            // that returns the same instance leaves both unchanged.
                            ble = restoredControl
                            transferIdentity = Mr20TransferIdentity(request.identity, restoredControl.currentSessionEpoch())
                            // The tap is set for the new session with a new channel, as in
                            // startFreshSessionAfterFileOpenFailure, so its replies carry the new
                            // identity and the dropped link's late events stay behind.
                            events = Channel(Channel.UNLIMITED)
                            restoredControl.setFileTransferTap(listener(transferIdentity, events))
                        }
                        true
                    },
                    verifyExit = {
                        awaitQuiet()
                        writeCommand("STE_RECOVERY", "YJJ_BLE&STE")
                        awaitSteZero()
                        true
                    },
                )
            } catch (error: CancelRequested) {
                // A cancel request or any other error makes the restore false, while coroutine
                // cancellation propagates.
                false
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                false
            }
            // When the body was complete and the file is committing, the state machine is told
            // about the new session identity so the commit can continue under it.
            if (restored && payloadComplete &&
                transferIdentity != expectedIdentity &&
                stateMachine.state is Mr20WifiTransferState.Committing
            ) {
                checkResult(
                    stateMachine.onControlSessionReestablished(
                        expectedIdentity,
                        transferIdentity
                    )
                )
            }
            // The verified flag follows the outcome, so yieldVerifiedControlToBle continues only
            // after a confirmed exit.
            controlExitVerified = restored
            diagnostics.teardownStep(
                file,
                "control_recovery_exit",
                elapsedMs(),
                if (restored) TransferResult.SUCCESS else TransferResult.FAILURE,
                if (restored) null else "control_recovery_unconfirmed"
            )
            return restored
        }

        suspend fun refreshVersionsAfterVerifiedExit() {
            val expectedIdentity = transferIdentity
            val expectedBle = ble
            val refreshed = platform.refreshVersions(expectedIdentity, expectedBle) {
                controlRecoveryAdmitted() && controlSessionCurrent()
            }
            diagnostics.teardownStep(
                file,
                "control_recovery_versions",
                elapsedMs(),
                if (refreshed) TransferResult.SUCCESS else TransferResult.FAILURE,
                if (refreshed) null else "current_versions_unavailable"
            )
        }

        private fun ensureEnvironmentCurrent(allowAuthorizedPayload: Boolean = false) {
            if (verifyingControlExit && !controlRecoveryAdmitted()) {
                throw TransferFailure("control recovery admission changed")
            }
            // A host that is no longer ready fails the transfer before the admission is evaluated.
            if (!runtime.isReady(request.identity)) {
                throw TransferFailure("import foreground host lost")
            }
            // A payload is authorized only while a body is flowing (W sent, sink open, socket
            // connected, continuity owner present); in that state a lost control link becomes
            // PAYLOAD_ONLY, which marks control lost instead of failing.
            val admission = mr20WifiControlAdmission(
                ownerCurrent = ownerCurrent(),
                systemReady = platform.permissionsReady(),
                controlCurrent = controlSessionCurrent(),
                payloadAuthorized = allowAuthorizedPayload && continuityOwner != null &&
                    wSent && sinkSession != null && socketConnected
            )
            when (admission) {
                Mr20WifiControlAdmission.CURRENT -> Unit
                Mr20WifiControlAdmission.PAYLOAD_ONLY -> controlLinkLost.set(true)
                Mr20WifiControlAdmission.OWNER_CHANGED ->
                    throw TransferFailure("account/device/session identity changed")
                Mr20WifiControlAdmission.SYSTEM_BLOCKED ->
                    throw TransferFailure("BLE system settings unavailable")
                Mr20WifiControlAdmission.CONTROL_UNAVAILABLE ->
                    throw TransferFailure("BLE control link unavailable")
            }
        }

        fun ensureEventCurrent(identity: Mr20TransferIdentity) {
            // Compares attempts, so events from a reader or listener of an earlier session are
            // treated as stale and block handoff continuation.
            if (!identity.sameAttempt(transferIdentity)) {
                throw TransferFailure("stale transfer event rejected", blocksHandoffContinuation = true)
            }
        }

        suspend fun throwIfCancellationRequested() {
            // A pause the gate consumes sets cancellationRequested, so a pause also ends here as
            // CancelRequested.
            pauseGate.consume { cancellationRequested.set(true) }
            if (cancellationRequested.get()) {
                throw CancelRequested()
            }
        }

        private fun publishTransferStatus(
            force: Boolean = false,
            stateOverride: DeviceFileSyncManager.FileSyncState? = null,
            receivedOverride: Long? = null,
            errorMessage: String = "",
            transferBlock: AutomaticImportStartFailure? = null
        ) {
            val state = stateOverride
            val current = recoveryNotice
            // The notice moves from CHECKING to RESUMING once the writer has verified the overlap.
            if (current?.action == TransferRecoveryNotice.Action.CHECKING &&
                bodyWriter?.overlapVerified == true
            ) {
                recoveryNotice = current.changingAction(TransferRecoveryNotice.Action.RESUMING)
            }
            val wallNow = platform.nowMs()
            val machineState = stateMachine.state
            // Received bytes come from the override or from the state machine; in
            // AwaitingCompletion and Committing they equal the declared length.
            val received = receivedOverride ?: when (machineState) {
                is Mr20WifiTransferState.Receiving -> machineState.receivedBytes
                is Mr20WifiTransferState.AwaitingCompletion -> machineState.authoritativeLength
                is Mr20WifiTransferState.Committing -> machineState.authoritativeLength
                else -> 0L
            }
            val terminal = state == DeviceFileSyncManager.FileSyncState.ERROR ||
                state == DeviceFileSyncManager.FileSyncState.IDLE
            // The ETA estimator sees every sample, even those the throttle below drops.
            val actualEta = etaEstimator.onSample(
                fileIndex = currentFileIndex,
                fileBytesDone = received,
                authoritativeFileTotalBytes = authoritativeLength,
                nowMs = wallNow
            )
            // Updates that are not forced are throttled to one per STATUS_INTERVAL_MS (200 ms).
            if (!force && wallNow - lastStatusAtMs < STATUS_INTERVAL_MS) return
            lastStatusAtMs = wallNow
            val smoothed = if (terminal) -1L else etaEstimator.smoothedBytesPerSec()
            val payloadVisible = wSent && sinkSession != null
            lifecycle.onStatus(FileSyncStatus(
                state =  stateOverride ?: when {
                    payloadVisible -> DeviceFileSyncManager.FileSyncState.SYNCING
                    else -> DeviceFileSyncManager.FileSyncState.CONNECTING_WIFI
                },
                fileCount = request.originalBatchFileCount,
                currentFileIndex = firstBatchFileIndex + currentFileIndex + 1,
                totalFiles = request.originalBatchFileCount,
                currentFileName = file.name,
                progress = if (authoritativeLength > 0L) {
                    // For example, 3 MB of a 12 MB declared length gives 0.25; before the length
                    // is declared the progress stays 0.
                    received.toFloat() / authoritativeLength
                } else {
                    0f
                },
                errorMessage = errorMessage,
                speed = speed(smoothed),
                actualWifiMode = payloadVisible,
                wifiState = lastWifiState,
                hotspotBound = hotspotBound,
                socketConnected = socketConnected,
                etaSeconds = if (terminal) -1 else actualEta,
                speedBytesPerSec = smoothed,
                identity = request.identity,
                recoveryNotice = if (terminal) null else recoveryNotice,
                fileByteProgress = DeviceTransferByteProgress(
                    request.identity,
                    file.key(request.identity.deviceMac),
                    received,
                    authoritativeLength
                ),
                transferBlock = transferBlock
            ))
        }

        private fun speed(bytesPerSec: Long): String =
            if (bytesPerSec > 0) {
                String.format(Locale.US, "%.1f KB/s", bytesPerSec / 1024.0)
            } else {
                "0 KB/s"
            }

        fun checkResult(result: Mr20WifiEventResult) {
            // Stale and failed state-machine results both block handoff continuation; a failure
            // carries the machine's own reason.
            when (result) {
                Mr20WifiEventResult.ACCEPTED -> Unit
                Mr20WifiEventResult.IGNORED_STALE ->
                    throw TransferFailure("stale transfer event rejected", blocksHandoffContinuation = true)
                Mr20WifiEventResult.FAILED -> {
                    val reason = (stateMachine.state as? Mr20WifiTransferState.Failed)
                        ?.reason ?: "protocol failure"
                    throw TransferFailure(reason, blocksHandoffContinuation = true)
                }
            }
        }

        fun checkOrFail(condition: Boolean, reason: String) {
            if (!condition) throw TransferFailure(reason)
        }

            fun elapsedMs(): Long = platform.nowMs() - startedAtMs

            /**
             * Clamped at 0.
             */
            fun wifiElapsedMs(): Long = (platform.nowMs() - wifiNegotiationStartedAtMs).coerceAtLeast(0L)

            suspend fun notifyBatchFailure(
                reason: String,
                transferBlock: AutomaticImportStartFailure? = null
            ) {
                // Connection-type reasons are shown as the platform's connection-lost message,
                // while the lifecycle still records the raw reason.
                val displayMessage =
                    if (
                        reason == "import foreground host lost" ||
                        reason == "timeout" ||
                        reason.startsWith("BLE control ") ||
                        reason == "BLE system settings unavailable"
                    ) {
                        platform.connectionLostMessage()
                    } else {
                        reason
                    }
                publishTransferStatus(
                    force = true,
                    stateOverride = DeviceFileSyncManager.FileSyncState.ERROR,
                    errorMessage = displayMessage,
                    transferBlock = transferBlock
                )
                // A lifecycle failure here is only logged, so runSession's cleanup still runs.
                val outcomeError = runCatching {
                    lifecycle.onBatchFailed(request.identity, reason)
                }.exceptionOrNull()
                if (outcomeError != null) {
                    platform.log(
                        true,
                        "MR20 Wi-Fi 失败事实落任务异常: ${request.identity.toLogString()}"
                    )
                }
            }

            private fun emitWifiState(state: Int) {
                // Repeated reports of the same state are dropped; state 3 is recorded as PROGRESS
                // and every other state as SUCCESS.
                if (lastDiagnosticWifiState == state) {
                    return
                }
                lastDiagnosticWifiState = state
                diagnostics.wifiNegotiation(
                    file = file,
                    state =
                        when (state) {
                            0 -> "device_wifi_closed"
                            1 -> "device_connected"
                            2 -> "device_ap_ready"
                            3 -> "device_ap_opening"
                            else -> "device_state_$state"
                        },
                    elapsedMs = wifiElapsedMs(),
                    result =
                        if (state == 3) {
                            TransferResult.PROGRESS
                        } else {
                            TransferResult.SUCCESS
                        }
                )
            }

            fun isCurrentNetworkLost(event: WireEvent.NetworkLost): Boolean =
                isCurrentMr20WifiNetworkCallback(
                    callbackIdentity = event.identity,
                    callbackGeneration = event.generation,
                    activeIdentity = transferIdentity,
                    activeGeneration = networkGeneration
                )

            fun emitWifiFailure(reason: String) {
                if (wifiNegotiationInProgress && !wifiCloseConfirmed) {
                    diagnostics.wifiNegotiation(
                        file = file,
                        state = "failed",
                        elapsedMs = wifiElapsedMs(),
                        result =
                            if (reason.lowercase(Locale.ROOT).contains("timeout")) {
                                TransferResult.TIMEOUT
                            } else {
                                TransferResult.FAILURE
                            },
                        reasonCode = mr20TransferReasonCode(reason)
                    )
                }
            }

            private fun diagnosticFailureResult(failure: Throwable): TransferResult =
                if ((failure.message ?: "").lowercase(Locale.ROOT).contains("timeout")) {
                    TransferResult.TIMEOUT
                } else {
                    TransferResult.FAILURE
                }

            /**
             * Emits the byte-accounting verdict for an authoritative-length cycle: authoritative
             * length against the current `.part` bytes, kept prefix, socket counters and the
             * marker/off/network/control flags. Idempotent: only the first verdict lands.
             */
            private fun emitByteReconciliation(result: TransferResult, errorCode: String? = null) {
                if (byteReconciled || authoritativeLength <= 0L) return
                val sink = sinkSession ?: return
                val downstreamBytes = sink.partFile.length()
                diagnostics.receiveProgress(file, downstreamBytes, authoritativeLength, terminal = true, result = result)
                diagnostics.byteReconciled(
                    file,
                    authoritativeLength,
                    downstreamBytes,
                    keptPrefixBytes,
                    0L,
                    0L,
                    socketRxBytes,
                    socketWrittenBytes,
                    0L,
                    socketWriteFailures,
                    result,
                    errorCode,
                    mapOf(
                        "markerSeen" to markerSeen,
                        "offSeen" to offSeen,
                        "networkLost" to networkLost.get(),
                        "controlLinkLost" to controlLinkLost.get()
                    )
                )
                byteReconciled = true
            }

            fun emitCurrentByteFailure(reason: String) {
                // Only a file with a declared length and an open sink that has no verdict yet gets
                // the failure verdict, so a success already recorded is never overwritten.
                if (!byteReconciled && authoritativeLength > 0L && sinkSession != null) {
                    emitByteReconciliation(result = TransferResult.FAILURE, errorCode = mr20TransferReasonCode(reason))
                }
            }

        private suspend fun awaitCleanupReply(expected: String): Boolean {
            while (true) {
                // Unlike awaitControlReply, this skips stale or unparseable lines and ignores
                // network, socket, pause and cancel events; U&ERR, a failed write or a disconnect
                // return false without throwing.
                when (val event = events.receive()) {
                    is WireEvent.Control -> {
                        if (!event.identity.sameAttempt(transferIdentity)) continue
                        // Control text that cannot be parsed is ignored.
                        when (runCatching { strictControlText(event.payload) }.getOrNull()) {
                            "YJJ_DEV&U&ERR" -> {
                                polluted = true
                                return false
                            }
                            expected -> return true
                        }
                    }
                    is WireEvent.WriteCompleted -> if (!event.success) {
                        cleanupControlFailed = true
                        return false
                    }
                    is WireEvent.Disconnected -> {
                        cleanupControlFailed = true
                        return false
                    }
                    is WireEvent.NetworkLost -> Unit
                    else -> Unit
                }
            }
        }

        private suspend fun <T> awaitControlReply(
            expectedCredentialOperationToken: Any?,
            predicate: (String) -> T,
            allowNetworkLost: Boolean,
        ): T {
            throwIfCancellationRequested()
            ensureEnvironmentCurrent()
            while (true) {
                when (val event = events.receive()) {
                    is WireEvent.Control -> {
                        ensureEventCurrent(event.identity)
                        val text = strictControlText(event.payload)
                        throwIfPolluted(text)
                        // With an expected token, only replies stamped with that same object
                        // count; a reply to an earlier credential read is dropped and the wait
                        // goes on.
                        if (expectedCredentialOperationToken == null ||
                            event.credentialOperationToken === expectedCredentialOperationToken
                        ) {
                            // A null from the predicate keeps waiting.
                            predicate(text)?.let { return it }
                        }
                    }
                    is WireEvent.Disconnected ->
                        throw TransferFailure("BLE disconnected: ${event.reason}")
                    is WireEvent.NetworkLost ->
                        if (isCurrentNetworkLost(event) && !allowNetworkLost)
                            throw TransferFailure("specified Wi-Fi Network lost")
                    is WireEvent.HostLost ->
                        throw TransferFailure("import foreground host lost")
                    is WireEvent.Cancel ->
                        throw CancelRequested()
                    is WireEvent.WriteCompleted -> if (!event.success)
                        throw TransferFailure("GATT command write failed")
                    is WireEvent.Binary ->
                        throw TransferFailure("unexpected a1 data during Wi-Fi control")
                    is WireEvent.SocketFailed ->
                        throw TransferFailure(event.reason)
                    is WireEvent.Marker,
                    is WireEvent.SocketQuiet,
                    is WireEvent.SocketBody,
                    ->
                        throw TransferFailure("socket data arrived during control phase")
                    is WireEvent.Pause -> Unit
                    is WireEvent.StateFailure -> throw event.failure
                }
                // Cancel and environment are checked again after every event, including ignored
                // ones.
                throwIfCancellationRequested()
                ensureEnvironmentCurrent()
            }
        }

        /**
         * Waits until no session event arrives for 300 ms and then returns true.
         * Events received meanwhile are checked: control text must not be polluted,
         * and data, socket events, failed writes, disconnects, a lost current
         * network, a lost host or a cancel end the wait with an exception.
         */
        private suspend fun waitForNotifyQuiet(): Boolean {
        throwIfCancellationRequested()
        ensureEnvironmentCurrent()
        // Each event restarts the 300 ms window, so the stream counts as quiet only when a full
        // window passes with no event.
        var event = withTimeoutOrNull(QUIET_WINDOW_MS) { events.receive() }
        while (event != null) {
            when (event) {
                is WireEvent.Control -> {
                    ensureEventCurrent(event.identity)
                    throwIfPolluted(strictControlText(event.payload))
                }
                is WireEvent.Binary -> throw TransferFailure(
                    "unexpected a1 data before Wi-Fi transfer",
                    true,
                )
                is WireEvent.WriteCompleted -> {
                    if (!event.success) {
                        throw TransferFailure(
                            "preflight write failed",
                        )
                    }
                }
                is WireEvent.Disconnected -> throw TransferFailure(
                    "BLE disconnected: ${event.reason}",
                )
                is WireEvent.NetworkLost -> if (isCurrentNetworkLost(event)) {
                    throw TransferFailure(
                        "specified Wi-Fi Network lost",
                    )
                }
                is WireEvent.HostLost -> throw TransferFailure(
                    "import foreground host lost",
                )
                is WireEvent.SocketBody,
                is WireEvent.Marker,
                is WireEvent.SocketQuiet,
                is WireEvent.SocketFailed,
                -> throw TransferFailure(
                    "unexpected socket event before file request",
                    true,
                )
                is WireEvent.Cancel -> throw CancelRequested()
                is WireEvent.Pause -> Unit
                is WireEvent.StateFailure -> throw event.failure
            }
            throwIfCancellationRequested()
            ensureEnvironmentCurrent()
            event = withTimeoutOrNull(QUIET_WINDOW_MS) { events.receive() }
        }
        return true
        }

        /**
         * Callbacks arrive on BLE threads; they only set atomic flags and trySend to the channel
         * bound at creation, stamped with that session identity.
         */
        private inner class ActiveSessionListener(
            private val session: ActiveSession,
            private val identity: Mr20TransferIdentity,
            private val target: Channel<WireEvent>,
        ) : BleClient.Listener {
            override fun onConnected(gatt: BluetoothGatt) = Unit

            override fun onMtuChanged(
                mtu: Int,
                success: Boolean,
            ) = super.onMtuChanged(mtu, success)
            override fun onServicesReady() = Unit

            override fun onDisconnected() {
                // controlLinkLost is set only while this listener's identity is still the
                // session's, so a dropped old link does not mark a restored one lost.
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
                // The name is taken only when it is 1 to 8 bytes long: YJJ_DEV&WIFIS&2 gives
                // WIFIS, and a missing or longer name logs as OTHER.
                val command =
                    if (first >= 0 && second - first in 2..9) {
                        String(payload.copyOfRange(first + 1, second), Charsets.US_ASCII)
                    } else {
                        "OTHER"
                    }
                // A W reply before W was submitted is dropped, so it cannot reach the transfer as
                // a length.
                if (command == "W" && !session.wSent) return
                session.emitCommand(command, "reply")
                // The payload is copied, and the control reply is stamped with the credential
                // token current at delivery time.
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

    }


    private companion object {
        const val AUDIO_READY_TIMEOUT_MS = 5000L
        const val CANCEL_SETTLE_TIMEOUT_MS = 15000L
        const val COMMAND_SHUT = "YJJ_BLE&SHUT"
        const val COMMAND_STE = "YJJ_BLE&STE"
        const val COMMAND_WIFIC = "YJJ_BLE&WIFIC"
        const val COMMAND_WIFIO = "YJJ_BLE&WIFIO"
        const val COMMAND_WIFIS = "YJJ_BLE&WIFIS"
        const val COMMAND_WIFI_INFO = "YJJ_BLE&WIFI"
        const val COMMAND_W_PREFIX = "YJJ_BLE&W&"
        const val CONTROL_OFF = "YJJ_DEV&OFF"
        const val CONTROL_SHUT = "YJJ_DEV&SHUT"
        const val CONTROL_STE_PREFIX = "YJJ_DEV&STE&"
        const val CONTROL_STE_ZERO = "YJJ_DEV&STE&0"
        const val CONTROL_U_ERR = "YJJ_DEV&U&ERR"
        const val CONTROL_WIFIC = "YJJ_DEV&WIFIC"
        const val CONTROL_WIFIO = "YJJ_DEV&WIFIO"
        const val CONTROL_WIFIS_PREFIX = "YJJ_DEV&WIFIS&"
        const val CONTROL_WIFI_PREFIX = "YJJ_DEV&WIFI&"
        const val CONTROL_W_PREFIX = "YJJ_DEV&W&"
        const val HOST_LOST = "import foreground host lost"
        const val NETWORK_APPROVAL_TIMEOUT_MS = 45000L
        const val NETWORK_EVENT_POLL_MS = 100L
        const val QUIET_TIMEOUT_MS = 2000L
        /**
         * QUIET_WINDOW_MS is the silence waitForNotifyQuiet needs, while QUIET_TIMEOUT_MS bounds
         * the whole wait.
         */
        const val QUIET_WINDOW_MS = 300L
        const val SESSION_RESTART_TIMEOUT_MS = 25000L
        const val SHUT_ACK_TIMEOUT_MS = 5000L
        const val SHUT_WRITE_SETTLE_TIMEOUT_MS = 10000L
        const val STATUS_INTERVAL_MS = 200L
        const val STE_TIMEOUT_MS = 5000L
        const val TAG = "Mr20WifiImport"
        /**
         * Number of tries used by finalizeCommittedTask and finalizeFileOpenFailure.
         */
        const val TASK_FINALIZATION_ATTEMPTS = 2
        const val VERSION_SNAPSHOT_WAIT_MS = 2000L
        const val WIFI_CLOSE_TIMEOUT_MS = 5000L
        const val WIFI_CONTROL_TIMEOUT_MS = 10000L
        const val WIFI_FILE_START_TIMEOUT_MS = 10000L
        const val WIFI_OPEN_TIMEOUT_MS = 20000L
        const val WIFI_POLL_MS = 500L
        const val WIFI_READY_TIMEOUT_MS = 30000L
        val WIFI_STATE = Regex("YJJ_DEV&WIFIS&[0-7]")
    }
}
