package com.bravavio.aiows.android.box.filesync

import kotlin.jvm.internal.Ref

internal class Mr20WifiImportTransport(
    val lifecycle: Mr20ImportLifecycle,
    val platform: Mr20WifiPlatform,
) : Mr20ControllableImportTransport {

    class CancelRequested : IllegalStateException()

    open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null,
    ) : IllegalStateException(message)

    inner class ActiveSession(
        val diagnostics: Mr20TransferDiagnostics,
    ) {
        @Volatile lateinit var transferIdentity: Mr20TransferIdentity
        @Volatile private lateinit var request: DeviceFileImportRequest
        @Volatile lateinit var file: ImportTaskFile
        lateinit var ble: Mr20WifiControl
        lateinit var stateMachine: Mr20WifiTransferStateMachine
        private lateinit var terminalArbiter: Mr20WifiTerminalArbiter
        private var socketRxBytes: Long = 0L
        private var sinkSession: RecordingSink.Session? = null
        var sinkRequest: RecordingSinkRequest? = null
        var controlExitVerified: Boolean = false
        var recoveryExitConfirmed: Boolean = false
        var pendingRecovery: Mr20WifiRecoveryExit? = null
        var recoveryReserved: Boolean = false
        var ownedRecoveryFile: ImportTaskFile? = null
        var authoritativeLength: Long = 0L
        @Volatile var wSent: Boolean = false

        // Hands the next live file of the queue over to BLE once the Wi-Fi control boundary is verified.
        suspend fun yieldVerifiedControlToBle(processed: Set<String>): Boolean {
            // The queue is refreshed first so files added or removed since the transfer started
            // are seen before choosing the next one.
            request = refreshedLiveQueue(request)
            val nextIndex = nextLiveIndex(request, processed)
            // No live file left: any remainder already processed elsewhere is held, and the
            // handoff still counts as handled.
            if (nextIndex < 0) {
                if (hasHeldRemainder(request, processed)) {
                    platform.holdQueue(request.identity)
                }
                return true
            }
            val nextFile = request.files[nextIndex]
            throwIfCancellationRequested()
            // Every boundary condition is rechecked after cancellation so a stale session or
            // unfinished local teardown fails the batch instead of handing off.
            if (!controlExitVerified || !recoveryLocalResourcesExited() || !controlSessionCurrent() ||
                !controlRecoveryAdmitted()
            ) {
                lifecycle.onBatchFailed(request.identity, "control boundary continuation unavailable")
                return true
            }
            var recoveryStep = lifecycle.claimWifiRecovery(
                request.identity,
                nextFile,
                null,
            )
            // Without a Wi-Fi recovery claim, an explicit return token can still admit a BLE
            // fallback for this file.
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
            // The reservation and owned file are set before the pending notice so later cleanup
            // can release exactly this file.
            recoveryReserved = true
            ownedRecoveryFile = nextFile
            lifecycle.onWifiRecoveryPending(request.identity, "verified control boundary continues over BLE")
            // Local resources may have closed late; the exit is then recorded unconfirmed and must
            // be confirmed before the recovery proceeds.
            if (!controlExitVerified || !recoveryLocalResourcesExited()) {
                recoveryExitConfirmed = false
                pendingRecovery = Mr20WifiRecoveryExit(
                    identity = request.identity,
                    step = recoveryStep,
                    sessionEpoch = transferIdentity.sessionEpoch,
                    remainingFileKey = nextFile.key(request.identity.deviceMac),
                    remainingSizeBytes = requireNotNull(nextFile.catalogSizeBytes),
                    tokenSnapshot = ble.token,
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
                sessionEpoch = transferIdentity.sessionEpoch,
                remainingFileKey = nextFile.key(request.identity.deviceMac),
                remainingSizeBytes = requireNotNull(nextFile.catalogSizeBytes),
                tokenSnapshot = ble.token,
                startOrigin = request.startOrigin,
                manualSelectionId = request.manualSelectionId,
                originalResumeFence = request.originalResumeFence,
            )
            return true
        }

        /**
         * True only before any payload is seen: no declared length, zero socket bytes, and the
         * state/W-sent/length window reported by isMr20WifiFileOpenFailureWindow.
         */
        private fun isCurrentFileOpenFailure(): Boolean =
            !stateMachine.hasDeclaredLength &&
                socketRxBytes == 0L &&
                isMr20WifiFileOpenFailureWindow(wSent, authoritativeLength, stateMachine.state)

        suspend fun commitCurrentFile(lastFile: Boolean): ImportedRecordingEvent {
            val currentSession = sinkSession ?: throw TransferFailure("recording sink session missing")
            if (!lastFile) {
                val appendedEvent = Ref.ObjectRef<ImportedRecordingEvent>()
                // appendIfOpen runs the block only while no terminal outcome is claimed, so the
                // Ref carries the event out of the lambda; a null element after APPENDED is
                // treated as a failure.
                return when (terminalArbiter.appendIfOpen {
                    appendedEvent.element = currentSession.appendTaskFileCommittedEvent(authoritativeLength)
                }) {
                    Mr20WifiAppendResult.APPENDED -> appendedEvent.element
                        ?: throw TransferFailure("recording commit event missing")

                    // A terminal outcome claimed first wins, so a racing cancel or failure
                    // surfaces as CancelRequested rather than a commit.
                    Mr20WifiAppendResult.TERMINAL_CLAIMED -> throw CancelRequested()
                    Mr20WifiAppendResult.APPEND_FAILED ->
                        throw TransferFailure("task commit operation failed")
                }
            }
            // The last file must win the terminal claim before touching the part file; losing it
            // means another terminal path already owns the session.
            if (!terminalArbiter.claimCommit()) throw CancelRequested()
            // Length and hash are read before commit so the end-marker loss check compares what
            // was actually written against authoritativeLength.
            val partBytesBeforeCommit = currentSession.partFile.length()
            val actualSha256 = currentSession.partFile.sha256Hex()
            return currentSession.commit(
                declaredSizeBytes = authoritativeLength,
                playableLossAcceptance = Mr20PlayableLossAcceptance.endMarker(
                    expectedBytes = authoritativeLength,
                    actualBytes = partBytesBeforeCommit,
                    actualSha256 = actualSha256,
                    "wifi_end_marker",
                    stateMachine.hasDeclaredLength,
                    sourceFact = sinkRequest?.currentSourceFact,
                ),
            ).committedEvent()
        }

        fun RecordingCommitResult.committedEvent(): ImportedRecordingEvent =
            when (this) {
                is RecordingCommitResult.Success -> {
                    // Accepted loss reports the bytes really received; otherwise the declared
                    // authoritative length is logged.
                    diagnostics.ledgerCommitted(file, event.recording.acceptedLoss?.receivedBytes ?: authoritativeLength)
                    event
                }

                is RecordingCommitResult.Failed -> {
                    // Failed and Rejected both log the bytes on disk, or 0 when no sink session or
                    // part file exists, then abort with the sink's reason.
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

    }
}
