package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

class Mr20WifiImportTransport(
    private val platform: Mr20WifiPlatform,
    private val runtime: DeviceImportRuntimeLease
) : Mr20ControllableImportTransport {

    private inner class ActiveSession {
        @Volatile private lateinit var request: DeviceFileImportRequest
        lateinit var events: Channel<WireEvent>
        lateinit var ble: Mr20WifiControl
        @Volatile lateinit var transferIdentity: Mr20TransferIdentity
        @Volatile lateinit var file: ImportTaskFile
        lateinit var diagnostics: Mr20TransferDiagnostics
        private lateinit var pauseGate: Mr20BlePauseGate
        private var socketConnected = false
        @Volatile var wSent = false
        var shutSent = false
        var cleanupControlFailed = false
        private var currentFileIndex = 0
        private var fileOpenFailureLogged = false
        lateinit var shutSettled: CompletableDeferred<Unit>
        val cancellationRequested = AtomicBoolean(false)

        suspend fun <T> awaitControl(
            timeoutMs: Long,
            allowNetworkLost: Boolean = false,
            credentialOperationToken: Any? = null,
            predicate: (String) -> T
        ): T {
            // Wrapping with withTimeoutOrNull turns a timeout into null, which is reported as
            // ControlReplyUnavailable rather than a coroutine cancellation.
            return withTimeoutOrNull(timeoutMs) {
                awaitControlReply(
                    expectedCredentialOperationToken = credentialOperationToken,
                    predicate = predicate,
                    allowNetworkLost = allowNetworkLost
                )
            } ?: throw ControlReplyUnavailable("control response timeout")
        }

        suspend fun awaitCleanupControl(
            expected: String,
            timeoutMs: Long
        ): Boolean {
            // For cleanup, a missing reply is reported as false instead of throwing, so teardown
            // can keep going after a timeout.
            return withTimeoutOrNull(timeoutMs) {
                awaitCleanupReply(expected)
            } ?: false
        }

        /**
         * Idempotent: a second call returns true without writing again, even when the first write
         * was rejected, so callers must read cleanupControlFailed for the real outcome.
         */
        fun sendShutOnce(): Boolean {
            if (shutSent) return true
            shutSent = true
            // A fresh deferred is created before the write so the write callback always completes
            // this session's instance and awaitShutAfterActualWrite waits on the matching one.
            shutSettled = CompletableDeferred()
            val accepted = platform.controlReady() && ble.write(
                "YJJ_BLE&SHUT".toByteArray()
            ) {
                shutSettled.complete(Unit)
            }
            // A rejected SHUT is recorded as a cleanup control failure but does not throw;
            // teardown continues and the flag carries the result.
            if (!accepted) cleanupControlFailed = true
            diagnostics.teardownStep(
                file = file,
                result = "shut_write",
                elapsedMs = elapsedMs(),
                status = if (accepted) TransferResult.SUCCESS else TransferResult.FAILURE,
                reason = if (accepted) null else "shut_write_rejected"
            )
            return accepted
        }

        /**
         * Two stages: up to 10 s for the SHUT write itself to complete, then up to 5 s for the
         * device's YJJ_DEV&SHUT reply. A timeout in either stage sets cleanupControlFailed and
         * returns false.
         */
        suspend fun awaitShutAfterActualWrite(): Boolean {
            // Call only after sendShutOnce has returned true, because shutSettled is created there
            // and is otherwise uninitialized.
            val writeSettled = withTimeoutOrNull(10_000L) {
                shutSettled.await()
            } != null
            if (!writeSettled) {
                cleanupControlFailed = true
                diagnostics.teardownStep(
                    file = file,
                    result = "shut_write_settle",
                    elapsedMs = elapsedMs(),
                    status = TransferResult.TIMEOUT,
                    reason = "shut_write_timeout"
                )
                return false
            }
            val acknowledged = awaitCleanupControl(
                "YJJ_DEV&SHUT",
                5_000L
            )
            if (!acknowledged) cleanupControlFailed = true
            diagnostics.teardownStep(
                file = file,
                result = "shut_ack",
                elapsedMs = elapsedMs(),
                status = if (acknowledged) TransferResult.SUCCESS else TransferResult.TIMEOUT,
                reason = if (acknowledged) null else "shut_ack_timeout"
            )
            return acknowledged
        }

        fun sendCleanupCommand(command: String): Boolean {
            // Cleanup writes are skipped, not thrown, when ownership, permissions or the control
            // session are no longer current.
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
            throwIfCancellationRequested()
            ensureEnvironmentCurrent()
            emitCommand(kind, "requested")
            when (kind) {
                "W" -> {
                    // Cleared before every W attempt; it becomes true only in the write callback,
                    // so a rejected or pending write never counts as sent.
                    wSent = false
                    val key = file.key(request.identity.deviceMac)
                    // The admission decides whether the file may still be sent; the write uses its guard and callbacks.
                    val accepted = request.admission.submitImportDownload(
                        admission = {
                            ensureEnvironmentCurrent()
                            !cancellationRequested.get() &&
                                request.admission?.canSendFile(key) != false
                        },
                        write = { guard, rejected, submittedCallback ->
                            ble.writeGuardedRetryable(command.toByteArray(), guard, rejected) {
                                // Set only once the write is actually submitted; credential repair
                                // checks this flag and is refused from then on.
                                wSent = true
                                emitCommand(kind, "submitted")
                                submittedCallback()
                            }.also { emitCommand(kind, if (it) "queue_accepted" else "queue_rejected") }
                        }
                    )
                    // When admission refuses, the admission's rejection block supplies the message
                    // and failure; the fixed text is used only when there is none.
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
                    val accepted = ble.writeGuardedOnce(command.toByteArray(), {
                        // Rechecked at write time, not just before queuing, so a change in
                        // binding, session, permissions, runtime readiness, cancellation or a
                        // pending pause request drops the write.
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
                    // Queue rejection is logged before the throw so diagnostics record it even
                    // though the command fails.
                    emitCommand(kind, if (accepted) "queue_accepted" else "queue_rejected")
                    if (!accepted) throw TransferFailure("$kind write rejected")
                    runtime.activity(request.identity)
                }

                "WIFI_CREDENTIAL_REPAIR" -> {
                    // Repair is refused once W has been submitted or the socket is connected, and
                    // only while platform control recovery is allowed.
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
                    // Other commands use a plain write with no guard, so only the checks done
                    // before the when block apply to them.
                    val accepted = ble.write(command.toByteArray())
                    emitCommand(kind, if (accepted) "queue_accepted" else "queue_rejected")
                    if (!accepted) throw TransferFailure("$kind write rejected")
                    runtime.activity(request.identity)
                }
            }
        }

        // Control replies must be non-empty printable ASCII and carry the device prefix.
        fun strictControlText(payload: ByteArray): String {
            if (
                payload.isEmpty() ||
                payload.any { it.toInt() and 0xff !in 0x20..0x7e }
            ) throw ControlReplyUnavailable(
                message = "invalid control encoding",
                blocksHandoffContinuation = true
            )
            // Decoding as UTF-8 is safe here because the check above allows only printable ASCII.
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
            if (text == "YJJ_DEV&U&ERR") {
                // The file-open rejection is logged at most once per session; the throw below
                // still happens on every U&ERR.
                if (isCurrentFileOpenFailure() && !fileOpenFailureLogged) {
                    diagnostics.fileOpenRejected(
                        file = file,
                        attempt = getFirstBatchFileIndex() + currentFileIndex + 1,
                        elapsedMs = 0L
                    )
                    fileOpenFailureLogged = true
                }
                // U&ERR always ends the session as polluted, whether or not it was a file-open
                // failure.
                throw SessionPolluted("U&ERR")
            }
        }
    }

    /**
     * Extends IllegalStateException directly, not TransferFailure, so it carries no handoff or
     * transfer-block data.
     */
    private class SessionPolluted(message: String) : IllegalStateException(message)
    private class ControlReplyUnavailable(
        message: String,
        blocksHandoffContinuation: Boolean = false
    ) : TransferFailure(message, blocksHandoffContinuation = blocksHandoffContinuation)

    private open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null
    ) : IllegalStateException(message)

}
