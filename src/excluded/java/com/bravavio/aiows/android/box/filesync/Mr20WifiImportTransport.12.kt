package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

class Mr20WifiImportTransport(private val platform: Mr20WifiPlatform) : Mr20ControllableImportTransport {
    /** 控制面/传输面取消的私有哨兵。 */
    private class CancelRequested : IllegalStateException()

    /** 传输面的私有失败哨兵。 */
    private open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null
    ) : IllegalStateException(message)

    private inner class ActiveSession(
        @Volatile var file: ImportTaskFile,
        var stateMachine: Mr20WifiTransferStateMachine,
        var events: Channel<WireEvent>,
        val controlLinkLost: AtomicBoolean,
        val diagnostics: Mr20TransferDiagnostics
    ) {
        @Volatile var transferIdentity: Mr20TransferIdentity = stateMachine.identity
        @Volatile private var pipe: Mr20WifiPipeScope? = null
        private var bodyWriter: Mr20WifiResumableWriter? = null
        private var socketReader: Job? = null
        private var sinkSession: RecordingSink.Session? = null
        private var requestOffsetBytes: Long = 0
        private var keptPrefixBytes: Long = 0
        var authoritativeLength: Long = 0
        private var markerSeen = false
        private var offSeen = false
        private var socketWriteFailures = 0L
        private var socketRxBytes = 0L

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
                    is WireEvent.Control -> {
                        // Events from an earlier transfer identity must not advance this session's
                        // state machine, so each event is checked before its payload is used.
                        ensureEventCurrent(event.identity)
                        val text = strictControlText(event.payload)
                        throwIfPolluted(text)
                        when {
                            text == "YJJ_DEV&OFF" -> checkResult(stateMachine.onOff(transferIdentity))

                            text.startsWith("YJJ_DEV&W&") -> {
                                checkResult(
                                    stateMachine.onLength(
                                        transferIdentity,
                                        text.substringAfterLast('&')
                                    )
                                )
                                // Parsed only after stateMachine.onLength accepted the same
                                // suffix. For "YJJ_DEV&W&1048576" the length is 1048576, and the
                                // probe and recording sink both get it along with the resume
                                // offset and kept prefix.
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
                        socketRxBytes += event.payload.size
                        probe.consumed(event.payload.size)
                        probe.appendStarted()
                        // appendFinished runs in finally so the probe's append window closes even
                        // when accept throws. The result is checked only after that.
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
                        if (!writer.onEndMarker()) {
                            throw TransferFailure("Wi-Fi resume overlap mismatch")
                        }
                        checkResult(stateMachine.onMarker(transferIdentity))
                    }

                    is WireEvent.SocketQuiet -> {
                        ensureEventCurrent(event.identity)
                        // The last quiet event decides whether the pipe may be reused. That value
                        // is what this method returns.
                        reusable = event.reusable
                        quietSeen = true
                    }
                    is WireEvent.SocketFailed -> throw TransferFailure(event.reason)

                    is WireEvent.WriteCompleted -> {
                        ensureEventCurrent(event.identity)
                        // A failed control write or a disconnect only marks the control link as
                        // lost. The socket body can still finish, so neither one ends this loop.
                        if (!event.success) controlLinkLost.set(true)
                    }
                    is WireEvent.Disconnected -> {
                        ensureEventCurrent(event.identity)
                        controlLinkLost.set(true)
                    }
                    is WireEvent.NetworkLost -> {
                        // A NetworkLost event is not checked against the session identity. It
                        // fails the transfer only when it names the network currently in use, and
                        // any other network's loss is ignored.
                        if (isCurrentNetworkLost(event)) {
                            throw TransferFailure("specified Wi-Fi Network lost")
                        }
                    }
                    is WireEvent.Pause -> Unit
                    is WireEvent.HostLost -> throw TransferFailure("import foreground host lost")
                    is WireEvent.Cancel -> throw CancelRequested()
                }
                val state = stateMachine.state
                // The loop ends only when the socket has gone quiet and the state machine has
                // reached AwaitingCompletion. Either one alone keeps reading, because more body
                // bytes or control text may still be on the way.
                if (quietSeen && state is Mr20WifiTransferState.AwaitingCompletion) {
                    completion = state
                    break
                }
                // A Failed state caused by any event surfaces here as a transfer failure carrying
                // the state machine's reason.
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
            if (bodyWriter?.overlapVerified != true) {
                throw TransferFailure("Wi-Fi overlap incomplete")
            }
            // Completion is reported only after the overlap check passes. Joining the socket
            // reader afterwards means it has finished before the caller reuses or closes the pipe.
            checkResult(stateMachine.onCompletionQuiet(transferIdentity))
            socketReader?.join()
            return reusable
        }
    }

}
