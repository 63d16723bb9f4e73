package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import java.util.concurrent.atomic.AtomicBoolean

internal class Mr20WifiImportTransport(
    private val lifecycle: Mr20ImportLifecycle,
    private val platform: Mr20WifiPlatform,
) : Mr20ControllableImportTransport {
    private class SessionPolluted(message: String) : IllegalStateException(message)

    private open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null,
    ) : IllegalStateException(message)

    private inner class ActiveSession(
        private val handoff: Mr20WifiHandoff,
        private val etaEstimator: BatchTransferEtaEstimator,
        private val networkLost: AtomicBoolean,
        private val controlLinkLost: AtomicBoolean,
        private val diagnostics: Mr20TransferDiagnostics,
    ) {
        @Volatile private lateinit var request: DeviceFileImportRequest
        @Volatile private lateinit var file: ImportTaskFile
        @Volatile private lateinit var transferIdentity: Mr20TransferIdentity
        private lateinit var stateMachine: Mr20WifiTransferStateMachine
        private var socket: Mr20WifiSocket? = null
        private var wifiOpened = false; private var polluted = false; private var socketConnected = false; @Volatile private var wSent = false; private var hotspotBound = false; private var payloadComplete = false; private var preparedPending = false; private var authoritativeLength = 0L; private var requestOffsetBytes = 0L; private var keptPrefixBytes = 0L; private var yieldBleAfterControlRestore = false

        // 按实时队列逐个经 Wi-Fi 导入文件；可复用的 pending 记录直接提交，文件打开失败时按 U&ERR 流程决定继续或停批。
        suspend fun runTransfer() {
            // STE has to be acknowledged with zero, with a quiet period before and after, before
            // any file work starts.
            ensureEnvironmentCurrent()
            awaitQuiet()
            writeCommand("STE", "YJJ_BLE&STE")
            awaitSteZero()
            awaitQuiet()
            // Completed files are tracked by key with the device MAC. Because the queue is
            // refreshed every round, index positions can't be trusted across iterations.
            var completed = linkedSetOf<String>(); var wifiStarted = false
            while (true) {
                request = refreshedLiveQueue(request)
                etaEstimator.updateFileDurations(request.files.map { it.durationSec })
                val index = nextLiveIndex(request, completed)
                if (index < 0) {
                    val admission = request.pendingManualAdmission
                    // When no file is ready but a manual admission is pending, the loop re-reads
                    // the queue after waiting. Wi-Fi is closed only once no more files can arrive.
                    if (awaitPendingManualAdmission(admission) { request.admission?.canSend() != false }) {
                        continue
                    }
                    if (wifiStarted) {
                        closeWifiAuthoritatively()
                    }
                    break
                }
                val file = request.files[index]
                throwIfCancellationRequested()
                resetForFile(index, file)
                try {
                    val admission = request.admission
                    // A null admission means no manual gate applies. A rejection fails the file
                    // before any state is touched.
                    val admissionRejected = admission != null &&
                            !admission.prepareFile(this.file.key(request.identity.deviceMac))
                    checkOrFail(!admissionRejected, "manual file admission is not durably accepted")
                    // A pending record that can be reused is committed without any Wi-Fi traffic.
                    // Its accepted-loss byte count, when present, takes the place of the full size
                    // in progress figures.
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
                            completedBytes = reused.recording.acceptedLoss?.receivedBytes
                                ?: reused.recording.authoritativeSizeBytes
                        )
                        completed.add(file.key(request.identity.deviceMac))
                        // Reused files face the same boundary check as transferred ones, so a
                        // refused boundary also stops the batch on this path.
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
                    if (!wifiStarted) {
                        checkResult(stateMachine.start(transferIdentity))
                        // The hotspot and TCP connection were set up ahead of time. The state
                        // machine still has to see every event, in order, before the W command is
                        // sent.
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
                        // Later files reuse the open Wi-Fi channel. Each one needs a quiet period,
                        // a settle step and a fresh per-file socket before its request.
                        checkResult(stateMachine.startOnEstablishedChannel(transferIdentity))
                        awaitQuiet()
                        settleMr20WifiBetweenFiles { throwIfCancellationRequested() }
                        connectFileSocket()
                    }
                    if (!handoff.alreadyStarted(request, this.file)) {
                        checkOrFail(lifecycle.onStarted(this.file, request.identity), "task rejected MarkFileImporting")
                    }
                    writeCommand("W", buildMr20WifiFileRequest(this.file.dir, this.file.name, requestOffsetBytes))
                    wSent = true
                    diagnostics.fileStarted(this.file, firstBatchFileIndex + index + 1, requestOffsetBytes)
                    authoritativeLength = beginUnknownDeclarationSink()
                    // The reader expects only the bytes after the resume offset. For example, a
                    // length of 1000 with offset 400 gives 600, and an offset past the length
                    // gives 0.
                    startSocketReader((authoritativeLength - requestOffsetBytes).coerceAtLeast(0L))
                    diagnostics.routeConfirmed(this.file, "wifi", keptPrefixBytes)
                    awaitExactBodyAndMarkerProbe()
                    closeFileSocket()
                    // The body is marked complete only after the socket is closed, so byte
                    // reconciliation reports on a finished stream.
                    payloadComplete = true
                    emitByteReconciliation(TransferResult.SUCCESS)
                    // Control loss is checked both through the flag and by asking whether the
                    // control session is still current.
                    val controlLost = controlLinkLost.get() || !controlSessionCurrent()
                    request = refreshedLiveQueue(request)
                    etaEstimator.updateFileDurations(request.files.map { it.durationSec })
                    val fileKey = this.file.key(request.identity.deviceMac)
                    // 队列中已无其他等待或导入中的文件时，本文件即为整批最后一个。
                    val batchEnds = request.files.none {
                        it.key(request.identity.deviceMac) != fileKey &&
                                !completed.contains(it.key(request.identity.deviceMac)) &&
                                (it.state == ImportFileState.WAITING || it.state == ImportFileState.IMPORTING)
                    }
                    // When the control link is lost mid-batch, the verified file is committed
                    // before network cleanup. This way the received body stays durable even if
                    // control recovery fails afterwards.
                    val earlyEvent = if (controlLost && !batchEnds) commitCurrentFile(false) else null
                    if (controlLost) {
                        cleanupNetworkResources()
                        if (!restoreControlForExit()) {
                            throwIfCancellationRequested()
                            // The file was already committed, so the batch is failed and the
                            // method returns without throwing. Throwing is reserved for the case
                            // where nothing was committed.
                            if (earlyEvent != null) {
                                lifecycle.onBatchFailed(
                                    request.identity,
                                    "verified body committed; control exit unavailable"
                                )
                                return
                            }
                            throw TransferFailure("BLE control recovery unavailable")
                        }
                        yieldBleAfterControlRestore = true
                        // Restoring control tears down the network, so the next file has to start
                        // Wi-Fi from scratch.
                        wifiStarted = false
                    }
                    val event = earlyEvent ?: commitCurrentFile(batchEnds)
                    if (batchEnds) {
                        completeMr20WifiDurableTransfer(
                            { checkResult(stateMachine.onCommitted(transferIdentity, event)) },
                            ::closeWifiAuthoritatively,
                            { checkResult(stateMachine.onWifiClosed(transferIdentity)) },
                            { lifecycle.onCompleted(event) },
                        )
                        wifiStarted = false
                    }
                    val completedBytes = event.recording.acceptedLoss?.receivedBytes
                        ?: event.recording.authoritativeSizeBytes
                    etaEstimator.onFileCompleted(index, completedBytes)
                    publishTransferStatus(true, completedBytes = completedBytes)
                    platform.log(
                        false,
                        "MR20 Wi-Fi 文件导入完成: ${request.identity.toLogString()} " +
                                "index=${firstBatchFileIndex + index + 1}/${request.originalBatchFileCount} " +
                                "file=${diagnostics.fileToken(this.file)} " +
                                "bytes=$authoritativeLength elapsed=${elapsedMs()}ms"
                    )
                } catch (failure: SessionPolluted) {
                    // Only a failure to open the current file goes through the U&ERR path. Any
                    // other pollution ends the whole transfer.
                    if (!isCurrentFileOpenFailure()) {
                        throw failure
                    }
                    val reason = failure.message.orEmpty()
                    stateMachine.pollute(transferIdentity, reason)
                    // The polluted session can't be reused, so the next file must bring Wi-Fi up
                    // again through start rather than startOnEstablishedChannel.
                    wifiStarted = false

                    val hasMoreFiles = index < request.files.lastIndex
                    when (resolveMr20FileOpenFailure(
                        hasMoreFiles,
                        ::closeWifiAuthoritatively,
                        ::cleanupNetworkResources,
                        ::restoreControlForExit,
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
                // A file that hit U&ERR is still added to completed, so nextLiveIndex moves past
                // it instead of retrying it forever.
                completed.add(file.key(request.identity.deviceMac))
                // After BLE control has been restored, the session may hand control back to BLE
                // and stop here. Any remaining files are then left to whatever consumes the held
                // queue.
                if (yieldBleAfterControlRestore && yieldVerifiedControlToBle(completed)) {
                    return
                }
                // Each file boundary that is not the last needs platform approval. If the boundary
                // is refused, the batch pauses for deletion checks and the transfer ends.
                if (index < request.files.lastIndex && !platform.fileBoundary(request.identity)) {
                    // 文件边界检查未通过：暂停等待删除核对，再收尾 Wi-Fi。
                    platform.pauseForDeletion(request.identity)
                    try {
                        closeWifiAuthoritatively()
                    } catch (e: Exception) {
                        platform.log(true, "删除核对停批后的 Wi-Fi 收尾未确认")
                        teardownPollutedSession()
                    }
                    return
                }
            }
            // Files that remain held after the loop are parked on the platform queue instead of
            // being dropped.
            if (request.hasHeldRemainder(completed)) {
                platform.holdQueue(request.identity)
            }
        }
    }

}
