package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.common.log.TransferResult
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel

internal class Mr20WifiImportTransport(
    private val lifecycle: Mr20ImportLifecycle,
    private val platform: Mr20WifiPlatform,
    private val runtime: DeviceImportRuntimeLease,
    private val ownedContinuationAdmitted: (
        DeviceFileImportRequest,
        ImportTaskFile,
    ) -> Boolean
) : Mr20ControllableImportTransport {

    /**
     * blocksHandoffContinuation marks failures after which a continuation must not be handed off.
     * transferBlock optionally carries the reason automatic start was blocked.
     */
    open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null
    ) : IllegalStateException(message)

    class CancelRequested : IllegalStateException()

    private inner class ActiveSession(
        private val controlRecoveryAttempt: Mr20WifiControlRecoveryAttempt,
        private val continuityOwner: Mr20WifiControlOwner?,
        private val pauseGate: Mr20BlePauseGate,
        private val etaEstimator: BatchTransferEtaEstimator,
        val diagnostics: Mr20TransferDiagnostics
    ) {
        @Volatile private lateinit var request: DeviceFileImportRequest
        lateinit var ble: Mr20WifiControl
        val cancellationRequested = AtomicBoolean(false)
        val controlLinkLost = AtomicBoolean(false)
        var verifyingControlExit = false
        var controlExitVerified = false
        var verifyingOwnedContinuation = false
        var handoffPreparationRecovery = false
        var recoveryReserved = false
        var ownedRecoveryFile: ImportTaskFile? = null
        @Volatile var wSent = false
        var authoritativeLength = 0L
        @Volatile lateinit var transferIdentity: Mr20TransferIdentity
        @Volatile lateinit var file: ImportTaskFile
        lateinit var stateMachine: Mr20WifiTransferStateMachine
        private lateinit var terminalArbiter: Mr20WifiTerminalArbiter
        private var bodyWriter: Mr20WifiResumableWriter? = null
        private var sinkSession: RecordingSink.Session? = null
        private var socketConnected = false
        private var payloadComplete = false
        private var hotspotBound = false
        private var lastWifiState: Int? = null
        private var recoveryNotice: TransferRecoveryNotice? = null
        private var currentFileIndex = 0
        private var lastStatusAtMs = 0L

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

        /**
         * The token is compared by reference, so a reconnected link with an equal but new token
         * does not count as the same session. The epoch must also match this transfer's identity.
         */
        fun controlSessionCurrent(): Boolean {
            return platform.control()?.token === ble.token &&
                ble.currentSessionEpoch() == transferIdentity.sessionEpoch &&
                platform.controlReady()
        }

        private fun controlRecoveryAdmitted(): Boolean {
            return !cancellationRequested.get() && !terminalArbiter.cancellationClaimed() &&
                !pauseGate.hasPendingRequest() &&
                ownerCurrent(requireStableBinding = true) && platform.permissionsReady() &&
                platform.controlRecoveryAllowed() &&
                (!verifyingOwnedContinuation || ownedContinuationCurrent())
        }

        /**
         * This is false when no recovery is reserved or no file is recorded. The injected
         * predicate is not consulted in that case.
         */
        private fun ownedContinuationCurrent(): Boolean =
            recoveryReserved && ownedRecoveryFile?.let { file ->
                ownedContinuationAdmitted(request, file)
            } == true

        /**
         * Tries to restore the BLE control link before exit and reports whether it was restored.
         * Returns false on our own cancel or on any failure, and never throws except for coroutine
         * cancellation.
         */
        suspend fun restoreControlForExit(forceFresh: Boolean = false): Boolean {
            // The identity and link are captured first because recovery may replace
            // transferIdentity and ble. The platform call and the later comparison must use the
            // values from before recovery.
            val expectedIdentity = transferIdentity
            val expectedBle = ble
            // This is re-evaluated on each use, so admission can be lost partway through recovery.
            // A forced-fresh or handoff-preparation recovery is admitted only while the owned
            // continuation is still reserved and accepted.
            val admitted = {
                controlRecoveryAdmitted() &&
                    (!forceFresh && !handoffPreparationRecovery ||
                        ownedContinuationCurrent())
            }
            val restored = try {
                controlRecoveryAttempt.recover(
                    admitted = admitted,
                    restoredControl = {
                        expectedBle.restoreControlForExit(
                            {
                                platform.restoreControlForExit(
                                    request,
                                    expectedIdentity,
                                    expectedBle,
                                    it
                                )
                            },
                            admitted,
                            forceFresh
                        )
                    },
                    restoredControlFallback = {
                        if (forceFresh && !controlRecoveryAdmitted()) {
                            // Admission can only be lost here through a claimed cancellation.
                            // Anything else breaks this invariant and fails the check.
                            check(terminalArbiter.cancellationClaimed())
                            // This is caught below and turned into a false result rather than an
                            // error.
                            throw CancelRequested()
                        }
                        ble
                    }
                )
            } catch (error: CancelRequested) {
                false
            } catch (error: CancellationException) {
                // Coroutine cancellation is rethrown so it is not swallowed by the catch-all
                // below.
                throw error
            } catch (error: Exception) {
                false
            }
            // Recovery may have opened a new session epoch. If the payload is already complete and
            // committing, the state machine has to move to the new identity, or later events from
            // it would be rejected as stale.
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

        /**
         * PAYLOAD_ONLY does not fail. It only records that the control link is lost, so a payload
         * already flowing can finish. That is allowed only once W was sent and a sink and socket
         * exist under a continuity owner.
         */
        private fun ensureEnvironmentCurrent(allowAuthorizedPayload: Boolean = false) {
            // While verifying the control exit, losing recovery admission aborts the transfer,
            // even if the environment is otherwise current.
            if (verifyingControlExit && !controlRecoveryAdmitted()) {
                throw TransferFailure("control recovery admission changed")
            }
            if (!runtime.isReady(request.identity)) {
                throw TransferFailure("import foreground host lost")
            }
            val admission = mr20WifiControlAdmission(
                ownerCurrent = ownerCurrent(),
                permissionsReady = platform.permissionsReady(),
                controlSessionCurrent = controlSessionCurrent(),
                allowAuthorizedPayload = allowAuthorizedPayload && continuityOwner != null &&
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

        /**
         * An event from an earlier attempt fails and also blocks handoff continuation.
         */
        fun ensureEventCurrent(identity: Mr20TransferIdentity) {
            if (!identity.sameAttempt(transferIdentity)) {
                throw TransferFailure("stale transfer event rejected", blocksHandoffContinuation = true)
            }
        }

        suspend fun throwIfCancellationRequested() {
            // A pending pause-gate request is consumed here and treated as a cancellation request.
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
            // Once the resumable writer has verified the overlap, a CHECKING notice becomes
            // RESUMING.
            if (current?.action == TransferRecoveryNotice.Action.CHECKING &&
                bodyWriter?.overlapVerified == true
            ) {
                recoveryNotice = current.changingAction(TransferRecoveryNotice.Action.RESUMING)
            }
            val wallNow = platform.nowMs()
            val current2 = stateMachine.state
            // An explicit received count overrides the byte count derived from the state machine.
            // States with no byte count report 0.
            val received = receivedOverride ?: when (current2) {
                is Mr20WifiTransferState.Receiving -> current2.receivedBytes
                is Mr20WifiTransferState.AwaitingCompletion -> current2.authoritativeLength
                is Mr20WifiTransferState.Committing -> current2.authoritativeLength
                else -> 0L
            }
            // ERROR and IDLE are terminal states. They report ETA and speed as -1 and drop any
            // recovery notice.
            val terminal = state == DeviceFileSyncManager.FileSyncState.ERROR ||
                state == DeviceFileSyncManager.FileSyncState.IDLE
            // The ETA sample is taken before throttling, so the estimator sees every progress
            // point even when no status is published.
            val actualEta = etaEstimator.onSample(
                fileIndex = currentFileIndex,
                receivedBytes = received,
                fileSizeBytes = authoritativeLength,
                nowMs = wallNow
            )
            // Non-forced updates are limited to one every 200 ms. For example, calls at 1000 and
            // 1150 ms publish only the first.
            if (!force && wallNow - lastStatusAtMs < 200) return
            lastStatusAtMs = wallNow
            val smoothed = if (terminal) -1L else etaEstimator.smoothedBytesPerSec()
            // Wi-Fi counts as visible only after W was sent and a recording sink session exists.
            // Until then the default state is CONNECTING_WIFI.
            val payloadVisible = wSent && sinkSession != null
            lifecycle.onStatus(FileSyncStatus(
                state =  stateOverride ?: when {
                    payloadVisible -> DeviceFileSyncManager.FileSyncState.SYNCING
                    else -> DeviceFileSyncManager.FileSyncState.CONNECTING_WIFI
                },
                currentFileIndex = request.originalBatchFileCount,
                currentFileProgressIndex = getFirstBatchFileIndex() + currentFileIndex + 1,
                totalFiles = request.originalBatchFileCount,
                currentFileName = file.name,
                fileProgress = if (authoritativeLength > 0L) {
                    // This is guarded against an unknown length of 0. For example, 512 of 2048
                    // bytes gives 0.25.
                    received.toFloat() / authoritativeLength
                } else {
                    0f
                },
                errorMessage = errorMessage,
                personDetected = false,
                transferSpeed = speed(smoothed),
                wifiConnected = payloadVisible,
                wifiState = lastWifiState,
                wifiHotspotBound = hotspotBound,
                wifiSocketConnected = socketConnected,
                timeRemainingSec = if (terminal) -1 else actualEta,
                transferEtaBytesPerSec = smoothed,
                wifiContinuationVisible = false,
                payloadPhase = !terminal,
                transferIdentity = request.identity,
                transferRecoveryNotice = if (terminal) null else recoveryNotice,
                activeTransferProgress = DeviceTransferByteProgress(
                    request.identity,
                    file.key(request.identity.deviceMac),
                    received,
                    authoritativeLength
                ),
                transferBlocked = transferBlock
            ))
        }

        private fun speed(bytesPerSec: Long): String =
            if (bytesPerSec > 0) {
                // For example, 2048 bytes per second is shown as "2.0 KB/s". Zero or negative
                // rates, including the terminal -1, are shown as "0 KB/s".
                String.format(Locale.US, "%.1f KB/s", bytesPerSec / 1024.0)
            } else {
                "0 KB/s"
            }

        /**
         * Stale or failed results block handoff continuation. A failure carries the state
         * machine's reason when it is in Failed.
         */
        fun checkResult(result: Mr20WifiEventResult) {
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

        /**
         * Unlike checkResult, this failure leaves handoff continuation allowed.
         */
        fun checkOrFail(condition: Boolean, reason: String) {
            if (!condition) throw TransferFailure(reason)
        }

    }
}
