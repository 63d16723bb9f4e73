package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.lab.TransferTrace
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class Mr20WifiImportTransport internal constructor(
    private val scope: CoroutineScope,
    private val platform: Mr20WifiPlatform,
    private val runtime: DeviceImportRuntimeLease,
) : Mr20ControllableImportTransport {

    private inner class ActiveSession(
        @Volatile var request: DeviceFileImportRequest,
        val sink: RecordingSink,
        control: Mr20WifiControl,
        identity: Mr20TransferIdentity,
        val taskAlreadyStarted: Boolean,
        preparedWifi: Mr20PreparedWifi? = null,
    ) {
        /**
         * Set per file before prepareResume or the logging helpers read it; reading it earlier
         * throws.
         */
        @Volatile lateinit var file: ImportTaskFile
        val cancellationRequested = AtomicBoolean()
        val networkLost = AtomicBoolean()
        val controlLinkLost = AtomicBoolean()

        private val terminalArbiter = Mr20WifiTerminalArbiter()
        val pauseGate = Mr20BlePauseGate()
        val cancelResult = CompletableDeferred<Boolean>()
        lateinit var events: Channel<WireEvent>
        @Volatile var transferIdentity: Mr20TransferIdentity = identity
        var ble: Mr20WifiControl = control

        @Volatile private var pipe: Mr20WifiPipeScope? = null
        var lease: Mr20WifiNetworkLease? = null
        private var socket: Mr20WifiSocket? = null
        private var recoveryNotice: TransferRecoveryNotice? = null
        private val etaEstimator = BatchTransferEtaEstimator()
        var sinkRequest: RecordingSinkRequest? = null
        private var resumePoint: RecordingResumePoint? = null
        private var resumePreparation: RecordingWifiResumePreparation? = null
        private var requestOffsetBytes: Long = 0L
        private var keptPrefixBytes: Long = 0L
        private val handoff = Mr20WifiHandoff(taskAlreadyStarted, preparedWifi)
        lateinit var stateMachine: Mr20WifiTransferStateMachine
        val diagnostics = platform.createDiagnostics(request)
        private var currentFileIndex: Int = 0
        /**
         * Files already finished earlier in the batch are not in request.files; the gap gives the
         * batch position of the first one. Example: 10 originally, 7 left gives 3. A larger list
         * than the original clamps to 0.
         */
        private val firstBatchFileIndex: Int
            get() = (request.originalBatchFileCount - request.files.size)
                .coerceAtLeast(0)

        /**
         * Diagnostics must never fail the transfer, so any error while collecting fields is
         * swallowed, and an empty map is not recorded.
         */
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

        /**
         * Only the command category is logged, never the full command text. The longer WIFI
         * prefixes are tested before plain WIFI, since WIFI would also match them.
         */
        private fun emitCommand(kind: String, phase: String) {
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
                // A missing lease or socket is logged as UNKNOWN instead of leaving the fields
                // out, so every sample has the same keys.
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
                // The probe and link fields were read after the first snapshot of pipe; if the
                // pipe was swapped meanwhile the sample would mix two sessions, so it is dropped.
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

        /**
         * The tap and busy state are set and status published before the transfer coroutine
         * starts, so the first events are not missed.
         */
        fun launch() {
            etaEstimator.startBatch(request.files.map { it.durationSec })
            platform.busy(true)
            ble.setFileTransferTap(listener())
            publishTransferStatus(true)
            TransferTrace.recorder.sessionStarted(
                "wifi",
                request.originalBatchFileCount,
            )
            scope.launch { runTransfer(this@ActiveSession) }
        }

        suspend fun requestCancel(): Boolean {
            val alreadyClaimed = terminalArbiter.claimCancellation()
            // A losing cancellation claim still counts as requested when the arbiter already holds
            // a cancellation, so a repeated cancel returns true and re-sends the event; any other
            // terminal claim returns false.
            if (!alreadyClaimed && !terminalArbiter.cancellationClaimed()) return false
            cancellationRequested.set(true)
            events.trySend(WireEvent.Cancel(transferIdentity))
            return true
        }

        suspend fun claimPause(markPaused: suspend () -> Boolean): Boolean =
            terminalArbiter.claimPause(markPaused)

        fun requestPause(request: Mr20BlePauseGate.Request): Boolean {
            // A pause is refused once cancel is requested or a commit has been claimed, and when
            // the gate already holds a request.
            if (
                cancellationRequested.get() ||
                terminalArbiter.commitClaimed() ||
                !pauseGate.offer(request)
            ) return false
            events.trySend(WireEvent.Pause(transferIdentity))
            return true
        }

        private suspend fun prepareResume() {
            val baseRequest = toMr20RecordingSinkRequest(file, request.identity)
                ?: throw TransferFailure("MR20 recording timestamp is invalid")
            // The resume request carries the current session epoch, so the sink can tell a prefix
            // from this session's source facts apart from older ones.
            val resumeRequest = baseRequest.copy(
                currentSourceFacts = Mr20CurrentSourceFacts.forFile(
                    identity = request.identity,
                    file = file.key(request.identity.deviceMac),
                    sessionEpoch = transferIdentity.sessionEpoch,
                ),
            )
            sinkRequest = resumeRequest
            // Resume inspection needs the catalog size; without it the transfer fails instead of
            // guessing the file length.
            val totalBytes = file.catalogSizeBytes
                ?: throw TransferFailure("MR20 catalog SIZE missing")
            val verifiedPrefixOnly = handoff.trustedPrefixOnly(request, file)
            val inspection = sink.inspectMr20WifiResume(
                request = resumeRequest,
                totalBytes = totalBytes,
                verifiedPrefixOnly = verifiedPrefixOnly,
            )
            val hasCurrentOffsetSource = Mr20WifiRecoveryPolicy.hasCurrentOffsetSource(
                runtimeStatus = platform.runtimeStatus(),
                identity = transferIdentity,
            )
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
            // Only a non-zero resume point needs an overlap preparation; a zero offset behaves
            // like a fresh start and leaves resumePreparation null.
            resumePreparation = resumePoint?.takeIf { it.offsetBytes > 0L }?.let { point ->
                sink.prepareWifiResume(resumeRequest, point)
                    ?: throw TransferFailure("Wi-Fi resume overlap unavailable")
            }
            // The device is asked from the prepared request offset, which can sit before the kept
            // prefix so the overlap can be checked; keptPrefixBytes stays the point the sink
            // already holds.
            requestOffsetBytes = resumePreparation?.requestOffsetBytes ?: 0L
            keptPrefixBytes = resumePoint?.offsetBytes ?: 0L
            recoveryNotice = if (keptPrefixBytes > 0L) {
                TransferRecoveryNotice(
                    fileName = file.key(request.identity.deviceMac),
                    action = if (resumePreparation != null) {
                        TransferRecoveryNotice.Action.CHECKING
                    } else {
                        TransferRecoveryNotice.Action.RESUMING
                    },
                    reason = TransferRecoveryNotice.Reason.INTERRUPTED,
                    automatic = recoveryNotice?.automatic == true,
                    identity = request.identity,
                )
            } else {
                // The sink had a resumable prefix but no current offset source, so the file
                // restarts from zero and the notice says no checkpoint rather than resuming.
                val noCheckpointStart = inspection is RecordingResumeInspection.Resume &&
                    inspection.point.offsetBytes > 0L
                if (noCheckpointStart) {
                    TransferRecoveryNotice(
                        fileName = file.key(request.identity.deviceMac),
                        action = TransferRecoveryNotice.Action.RESTARTING,
                        reason = TransferRecoveryNotice.Reason.NO_CHECKPOINT,
                        automatic = recoveryNotice?.automatic == true,
                        identity = request.identity,
                    )
                } else {
                    recoveryNotice?.afterZeroResumePlan()
                }
            }
            // The state machine starts at the kept prefix, so progress counts from bytes already
            // on disk, not from the request offset.
            stateMachine = Mr20WifiTransferStateMachine(
                totalSizeBytes = requireNotNull(file.catalogSizeBytes),
                initialWrittenBytes = keptPrefixBytes,
            )
            requireNotNull(pipe).probe.metadata(
                sizeBytes = 0L,
                requestOffsetBytes = requestOffsetBytes,
                completeOverlapBytes = keptPrefixBytes,
            )
        }

    }

    /**
     * Failures thrown inside the transfer carry whether they stop handoff continuation and an
     * optional start failure for automatic imports.
     */
    private open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null,
    ) : IllegalStateException(message)

}
