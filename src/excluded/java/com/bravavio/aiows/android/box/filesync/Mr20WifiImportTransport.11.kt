package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class Mr20WifiImportTransport(
    private val scope: CoroutineScope,
    private val runtime: DeviceImportRuntimeLease,
) : Mr20ControllableImportTransport {

    private class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null,
    ) : IllegalStateException(message)

    private inner class ActiveSession(
        @Volatile private var request: DeviceFileImportRequest,
        private val sink: RecordingSink,
        var events: Channel<WireEvent>,
        @Volatile var transferIdentity: Mr20TransferIdentity,
        @Volatile var file: ImportTaskFile,
        var stateMachine: Mr20WifiTransferStateMachine,
        val diagnostics: Mr20TransferDiagnostics,
    ) {
        var authoritativeLength: Long = 0L
        private var bodyWriter: Mr20WifiResumableWriter? = null
        private var keptPrefixBytes: Long = 0L
        @Volatile private var pipe: Mr20WifiPipeScope? = null
        private var requestOffsetBytes: Long = 0L
        private var resumePoint: RecordingResumePoint? = null
        private var resumePreparation: RecordingWifiResumePreparation? = null
        var sinkRequest: RecordingSinkRequest? = null
        private var sinkSession: RecordingSink.Session? = null
        private var socketReader: Job? = null
        private var socketWrittenBytes: Long = 0L
        private var terminalArbiter: Mr20WifiTerminalArbiter? = null
        private var socket: Mr20WifiSocket? = null

        /**
         * Starts a body sink for a transfer whose length is not declared yet, so the sink always
         * opens at offset 0 and the method always returns 0.
         */
        suspend fun beginUnknownDeclarationSink(): Long {
            // The state machine must accept receiver-ready for this transfer identity before any
            // sink is opened; checkResult aborts otherwise.
            checkResult(stateMachine.onReceiverReady(transferIdentity))
            val request = sinkRequest ?: throw TransferFailure("recording sink request missing")
            val currentPipe = requireNotNull(pipe)
            val probe = currentPipe.probe
            // Reports the declared length as 0, plus the request offset and the bytes kept from an
            // earlier attempt, so diagnostics can tell resumed bytes from new ones.
            probe.metadata(0L, requestOffsetBytes, keptPrefixBytes)
            sinkSession = sink.beginResumable(request, 0L, resumePoint, 262_144L, true, true)
                ?: throw TransferFailure("recording sink begin/resume failed")
            bodyWriter = Mr20WifiResumableWriter(
                session = requireNotNull(sinkSession),
                resumePoint = resumePoint,
                overlap = resumePreparation?.overlap,
                terminalArbiter = terminalArbiter,
                onReceived = { count -> checkResult(stateMachine.onSocketBody(transferIdentity, count)) },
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
            // Publishes the status once the writer exists, so listeners see the sink as ready
            // before any body bytes arrive.
            publishTransferStatus(true)
            return 0L
        }

        private fun startSocketReader(authoritativeLength: Long) {
            val currentSocket = socket ?: throw TransferFailure("socket missing")
            val currentPipe = requireNotNull(pipe)
            val probe = currentPipe.probe
            // Identity and channel are captured now, so a reader launched for one transfer keeps
            // its own identity and event channel even if the session fields are reassigned later.
            val identity = transferIdentity
            val currentEvents = events
            socketReader = scope.launch(Dispatchers.IO) {
                runSocketReader(currentSocket, authoritativeLength, probe, this@ActiveSession, currentEvents, identity)
            }
        }
    }
}
