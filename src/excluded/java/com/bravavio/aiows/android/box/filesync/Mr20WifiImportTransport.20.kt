package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

internal class Mr20WifiImportTransport(
    private val lifecycle: Mr20ImportLifecycle,
    private val platform: Mr20WifiPlatform
    ) : Mr20ControllableImportTransport {
        private inner class ActiveSession(
            val diagnostics: Mr20TransferDiagnostics,
            private val startedAtMs: Long
        ) {
            /**
             * These are lateinit, so reading them before assignment throws. emitWifiState and
             * emitWifiFailure read file.
             */
            @Volatile
            lateinit var file: ImportTaskFile
            @Volatile
            private lateinit var request: DeviceFileImportRequest
            @Volatile
            lateinit var transferIdentity: Mr20TransferIdentity

            /** Wi-Fi network request generation that network callbacks are checked against. */
            var networkGeneration = 0L
            var authoritativeLength = 0L
            /**
             * These are atomic because network and control-link callbacks may set them from other
             * threads than the transfer loop.
             */
            val networkLost = AtomicBoolean(false)
            val controlLinkLost = AtomicBoolean(false)
            var wifiCloseConfirmed = false
            private var wifiNegotiationStartedAtMs = 0L
            private var wifiNegotiationInProgress = false
            private var lastDiagnosticWifiState: Int? = null

            // Byte-level reconciliation state for the current cycle: kept resume prefix, socket
            // counters and the sink whose `.part` file is measured.
            private var sinkSession: RecordingSink.Session? = null
            private var keptPrefixBytes = 0L
            private var socketRxBytes = 0L
            private var socketWrittenBytes = 0L
            private var socketWriteFailures = 0L
            private var markerSeen = false
            private var offSeen = false
            private var byteReconciled = false

            /**
             * The result is not clamped, unlike wifiElapsedMs.
             */
            fun elapsedMs(): Long = platform.nowMs() - startedAtMs

            /**
             * This is clamped at zero so a clock that moves backwards, or a start time that was
             * never set, cannot produce a negative duration.
             */
            fun wifiElapsedMs(): Long = (platform.nowMs() - wifiNegotiationStartedAtMs).coerceAtLeast(0L)

            suspend fun notifyBatchFailure(
                reason: String,
                transferBlock: AutomaticImportStartFailure? = null
            ) {
                // Host loss, timeouts and BLE control or settings failures are shown as the
                // platform's generic connection-lost message. Any other reason is shown verbatim.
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
                    currentFileOnly = true,
                    state = DeviceFileSyncManager.FileSyncState.ERROR,
                    message = displayMessage,
                    failure = transferBlock
                )
                // A failure to record the batch outcome is logged but not rethrown, so the error
                // status published above stands. The exception itself is not logged.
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
                // A repeated device Wi-Fi state is dropped, so polling the same state emits one
                // diagnostic, not one per report.
                if (lastDiagnosticWifiState == state) {
                    return
                }
                lastDiagnosticWifiState = state
                diagnostics.wifiNegotiation(
                    file = file,
                    stage =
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

            /**
             * A network-lost callback only counts when both its transfer identity and its request
             * generation match the active session. Callbacks from an earlier request are ignored.
             */
            fun isCurrentNetworkLost(event: WireEvent.NetworkLost): Boolean =
                isCurrentMr20WifiNetworkCallback(
                    eventIdentity = event.identity,
                    eventGeneration = event.generation,
                    activeIdentity = transferIdentity,
                    activeGeneration = networkGeneration
                )

            fun emitWifiFailure(reason: String) {
                // A failure is only reported while negotiation is under way. Once the device has
                // confirmed Wi-Fi closed, later errors are not charged to negotiation.
                if (wifiNegotiationInProgress && !wifiCloseConfirmed) {
                    diagnostics.wifiNegotiation(
                        file = file,
                        stage = "failed",
                        elapsedMs = wifiElapsedMs(),
                        result =
                            if (reason.lowercase(Locale.ROOT).contains("timeout")) {
                                TransferResult.TIMEOUT
                            } else {
                                TransferResult.FAILURE
                            },
                        errorCode = mr20TransferReasonCode(reason)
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
                // Only the first verdict is recorded, and only for cycles with a positive
                // authoritative length. Without a sink session there is no `.part` file to
                // measure, so nothing is emitted.
                if (byteReconciled || authoritativeLength <= 0L) return
                val sink = sinkSession ?: return
                val downstreamBytes = sink.partFile.length()
                diagnostics.receiveProgress(file, downstreamBytes, authoritativeLength, force = true, result = result)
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
                // This is set only after both diagnostics calls, so a verdict that throws part way
                // can still be emitted again later.
                byteReconciled = true
            }

            fun emitCurrentByteFailure(reason: String) {
                // This repeats the guards inside emitByteReconciliation, so calling it after a
                // verdict has landed, or before a sink exists, does nothing.
                if (!byteReconciled && authoritativeLength > 0L && sinkSession != null) {
                    emitByteReconciliation(result = TransferResult.FAILURE, errorCode = mr20TransferReasonCode(reason))
                }
            }

        }

        private sealed interface WireEvent {
            val identity: Mr20TransferIdentity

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

            data class Disconnected(
                override val identity: Mr20TransferIdentity,
                val reason: String
            ) : WireEvent

            data class HostLost(
                override val identity: Mr20TransferIdentity
            ) : WireEvent

            data class Cancel(
                override val identity: Mr20TransferIdentity
            ) : WireEvent
        }

        private open class TransferFailure(
            message: String,
            val blocksHandoffContinuation: Boolean = false,
            val transferBlock: AutomaticImportStartFailure? = null
        ) : IllegalStateException(message)

        /**
         * Host-driven cancellation reached a cycle. It is deliberately not a [TransferFailure] and
         * carries no failure reason.
         */
        private class CancelRequested :
            IllegalStateException()

        /**
         * The current Wi-Fi session became untrustworthy. Kept apart from [TransferFailure] so it is
         * not treated as a transfer failure of the batch.
         */
        private class SessionPolluted(message: String) : IllegalStateException(message)

        /**
         * This is a TransferFailure, so it fails the batch, unlike SessionPolluted.
         */
        private class ControlReplyUnavailable(
            message: String,
            blocksHandoffContinuation: Boolean = false
        ) : TransferFailure(message, blocksHandoffContinuation)

        private companion object {
            /** Device report of its Wi-Fi state. */
            val WIFI_STATE = Regex("YJJ_DEV&WIFIS&[0-7]")
        }

}
