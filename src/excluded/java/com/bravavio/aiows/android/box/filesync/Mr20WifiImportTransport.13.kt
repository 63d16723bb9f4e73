package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import java.util.concurrent.atomic.AtomicBoolean

internal class Mr20WifiImportTransport(
    private val platform: Mr20WifiPlatform
) : Mr20ControllableImportTransport {

    private open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null
    ) : IllegalStateException(message)

    private inner class ActiveSession {
        val cancellationRequested = AtomicBoolean()
        val controlLinkLost = AtomicBoolean()
        private val pauseGate = Mr20BlePauseGate()
        var controlExitVerified = false
        var polluted = false
        var cancelSettlementConfirmed = false
        private var wifiOpened = false
        @Volatile
        var wSent = false
        var wificSent = false
        private var payloadComplete = false
        var wifiCloseConfirmed = false
        var cleanupControlFailed = false
        var handoffPreparationRecovery = false
        private var sinkSession: RecordingSink.Session? = null
        @Volatile
        private lateinit var request: DeviceFileImportRequest
        @Volatile
        lateinit var transferIdentity: Mr20TransferIdentity
        @Volatile
        lateinit var file: ImportTaskFile
        lateinit var stateMachine: Mr20WifiTransferStateMachine
        lateinit var diagnostics: Mr20TransferDiagnostics

        // Sends WIFIC and waits for its ack, then requires STE to read zero before the exit counts as verified.
        suspend fun closeWifiAuthoritatively() {
            // Running it again after a verified exit would send a second WIFIC, so it returns
            // early.
            if (controlExitVerified) {
                return
            }
            // Set before the write, so cleanup treats WIFIC as possibly sent even if the write
            // throws.
            wificSent = true
            writeCommand("WIFIC", "YJJ_BLE&WIFIC")
            diagnostics.teardownStep(file, "wific_write", elapsedMs(), TransferResult.SUCCESS)
            try {
                awaitExactControl("YJJ_DEV&WIFIC", 5000L, true)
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
            // This is set only after the exact WIFIC ack, so a timeout or failure leaves it false.
            wifiCloseConfirmed = true
            diagnostics.teardownStep(file, "wific_ack", elapsedMs(), TransferResult.SUCCESS)
            // Network resources are released only after the device confirms the Wi-Fi close.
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
            // This is reached only when both the ack and STE zero succeed; any failure rethrows
            // and leaves the exit unverified.
            controlExitVerified = true
        }

        suspend fun finalizeCommittedTask(event: ImportedRecordingEvent) {
            // The argument 2 is passed as given to applyMr20WifiTaskCommit; only Applied
            // completes, and other results become failures.
            when (val result = applyMr20WifiTaskCommit(2) {
                finalizeCommittedTaskResult(event)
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
            // Reopening the control link is needed only while W was sent and the payload is
            // incomplete, so the device may still be streaming.
            cancelSettlementConfirmed = settleMr20WifiCancellation(
                wSent && !payloadComplete,
                wifiOpened,
                { restoreControlForExit() },
                ::closeWifiAuthoritatively,
                { polluted },
                ::cleanupNetworkResources,
                ::settleFailureOnCurrentControl,
                { restoreControlForExit(forceFresh = true) }
            )
            // Even if the device side settled, an unsaved sink checkpoint leaves the cancellation
            // unconfirmed.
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
            // During handoff recovery only local resources are released, and success also requires
            // a forced fresh control exit.
            if (handoffPreparationRecovery) {
                cleanupNetworkResources()
                sinkSession = null
                return recoveryLocalResourcesExited() &&
                    restoreControlForExit(forceFresh = true)
            }
            // The control link dropped and was not replaced, so the current session cannot settle;
            // the link is restored instead of settling on a dead control.
            if (controlLinkLost.get() &&
                !controlSessionCurrent() &&
                controlRecoveryAdmitted()
            ) {
                cleanupNetworkResources()
                val restored = restoreControlForExit()
                // Any pause in progress is consumed by marking the session cancelled, so later
                // work stops rather than resuming.
                pauseGate.consume { cancellationRequested.set(true) }
                sinkSession = null
                return restored
            }
            val fileReleased = settleFailureOnCurrentControl()
            return when {
                // When the file was released, the session is polluted or local resources have not
                // exited, the release result stands and no recovery is tried.
                fileReleased || polluted || !recoveryLocalResourcesExited() -> fileReleased
                cleanupControlFailed &&
                    ownedContinuationCurrent() &&
                    controlRecoveryAdmitted() -> {
                    val forceFreshClosed = restoreControlForExit(forceFresh = true)
                    pauseGate.consume { cancellationRequested.set(true) }
                    // Success requires that no cancellation was recorded, including one set by the
                    // pause consumption just above.
                    forceFreshClosed && !cancellationRequested.get()
                }
                controlLinkLost.get() &&
                !controlSessionCurrent() &&
                controlRecoveryAdmitted() -> {
                    val restored = restoreControlForExit()
                    pauseGate.consume { cancellationRequested.set(true) }
                    // As in the branch above, a cancellation recorded while restoring turns the
                    // result into a failure.
                    restored && !cancellationRequested.get()
                }
                else -> false
            }
        }

    }
}
