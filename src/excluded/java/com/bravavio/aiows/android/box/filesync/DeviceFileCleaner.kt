/*
 * Deletes files on the device over BLE, either one at a time or as a batch that reports progress
 * and a final result to a listener. deleteFiles takes the isClearing flag, launches a coroutine
 * and, for each file in turn, calls deleteFileAndAwait. That call sends a command and waits for an
 * acknowledgement. The acknowledgement arrives when onDeleteOk or onDeleteErr completes
 * pendingDeleteResult, so those callbacks must come while a wait is open. Each attempt is also
 * reported to DeviceTransferDiagnosticLog through emitDelete.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager.DeviceFile
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager.DeviceFileDeleteListener
import com.bravavio.aiows.android.common.log.DeviceTransferDiagnosticLog
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.log.TransferStage

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.text.Charsets

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 设备端文件删除:单删与批量删除。
 */
internal class DeviceFileCleaner(
    private val bleClientProvider: () -> BleClient?,
    private val isSyncingProvider: () -> Boolean,
    private val catalog: DeviceFileCatalog,
    private val transferContextProvider: (DeviceFile) -> TransferLogContext,
) {

    /** 批量删除任务 */
    private var clearJob: Job? = null

    /** 是否正在清空操作中 */
    private val isClearing = AtomicBoolean(false)

    /** 删除操作结果等待(由 onDeleteOk / onDeleteErr 完成) */
    private var pendingDeleteResult: CompletableDeferred<Boolean>? = null

    /** 是否正在执行删除任务 */
    fun isClearingInProgress(): Boolean = this.isClearing.get()

    /**
     * 删除选中的文件(逐个下发删除命令并等待回执;回执被拒或结果未知时停止后续删除)
     *
     * @param files 要删除的文件列表
     * @param listener 删除结果监听器
     */
    fun deleteFiles(files: List<DeviceFile>, listener: DeviceFileDeleteListener) {
        // An empty list completes at once with an empty report and never takes the isClearing
        // flag.
        if (files.isEmpty()) {
            listener.onComplete(DeviceFileDeleteReport(emptyList(), emptyList(), false))
            return
        }

        // compareAndSet lets only one batch hold the flag at a time, and any caller that arrives
        // meanwhile gets onError. Every early return below must therefore reset the flag itself,
        // because the coroutine's finally block has not started yet.
        if (!this.isClearing.compareAndSet(false, true)) {
            listener.onError("已有删除任务正在进行")
            return
        }

        if (this.bleClientProvider() == null) {
            this.isClearing.set(false)
            listener.onError("BLE 未连接")
            return
        }
        if (this.isSyncingProvider()) {
            this.isClearing.set(false)
            listener.onError("正在同步文件，无法同时删除设备文件")
            return
        }

        // The finally block at the end clears the flag and the job however the coroutine ends,
        // including the recording-status return, an exception or cancellation.
        this.clearJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                if (this@DeviceFileCleaner.catalog.checkDeviceRecordingStatus()) {
                    listener.onError("设备正在录音,请先停止录音再删除文件")
                    return@launch
                }
                val results = ArrayList<DeviceFileDeleteResult>()
                var outcomeUnknownStop = false
                for (i in files.indices) {
                    // Cancellation is checked only between files, so the file in progress still
                    // finishes its wait before the loop stops.
                    if (!this.isActive) {
                        Log.d(TAG, "删除任务被取消,已处理 ${results.size}/${files.size} 个")
                        break
                    }
                    val currentIndex = i + 1
                    listener.onProgress(currentIndex, files.size, files[i].fileName)
                    val outcome = this@DeviceFileCleaner.deleteFileAndAwait(files[i])
                    results.add(DeviceFileDeleteResult(files[i], outcome))
                    // The batch stops at the first outcome whose stopsBatch is true, and
                    // outcomeUnknownStop records whether that stop came from an unknown result.
                    // For example, with 5 files and a stop at i = 1, notAttempted is 5 - 1 - 1 =
                    // 3.
                    if (outcome.stopsBatch) {
                        outcomeUnknownStop = outcome == DeleteOutcome.OUTCOME_UNKNOWN
                        val notAttempted = files.size - i - 1
                        Log.w(TAG, "删除未确认(outcome=$outcome),立即停止后续删除(剩 $notAttempted 个未尝试): ${diagnosticFileToken(files[i], null)}")
                        break
                    }
                }
                val succeeded = results.count { it.outcome == DeleteOutcome.DELETED }
                val rejected = results.count { it.outcome == DeleteOutcome.REJECTED }
                val indeterminate = results.count { it.outcome == DeleteOutcome.OUTCOME_UNKNOWN }
                Log.d(TAG, "选择删除结束:已删 $succeeded,被拒 $rejected,回执未知 $indeterminate,未尝试 ${files.size - results.size}")

                // results holds one entry per attempted file, in list order, so dropping its size
                // leaves exactly the untried tail. For example, 5 files with 2 results leave the
                // last 3.
                val remainingFiles = files.drop(results.size)
                listener.onComplete(DeviceFileDeleteReport(results, remainingFiles, outcomeUnknownStop))
            } catch (e: CancellationException) {
                Log.d(TAG, "删除任务被取消")
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "删除任务异常: exception=${e.diagnosticException()}")
                listener.onError("删除失败: ${e.message ?: "未知错误"}")
            } finally {
                this@DeviceFileCleaner.isClearing.set(false)
                this@DeviceFileCleaner.clearJob = null
            }
        }
    }

    /**
     * 发送单个删除命令并等待回执:确认删除=DELETED;回执失败=REJECTED;回执超时或写入异常=OUTCOME_UNKNOWN。
     */
    private suspend fun deleteFileAndAwait(file: DeviceFile): DeleteOutcome {
        return withContext(Dispatchers.IO) {
            // A new deferred is published for each attempt so the callbacks complete the current
            // wait. The finally block clears it, so an acknowledgement that arrives after a
            // timeout finds null and is dropped.
            val result = CompletableDeferred<Boolean>()
            this@DeviceFileCleaner.pendingDeleteResult = result

            try {
                val cmd = "APP&D&${file.dir}&${file.fileName}"
                Log.d(TAG, "发删除命令: ${file.diagnosticFileToken(null)}")

                val client = this@DeviceFileCleaner.bleClientProvider()
                // With no client, nothing is written and no START event is sent, but the code
                // still waits the full timeout and ends as OUTCOME_UNKNOWN.
                client?.write(cmd.toByteArray(Charsets.UTF_8))
                if (client != null) {
                    emitDelete(file, TransferResult.START, action = "request", reason = "write_accepted")
                }

                // withTimeoutOrNull returns null after DELETE_ACK_TIMEOUT_MS with no
                // acknowledgement, and the when below maps null to OUTCOME_UNKNOWN.
                val confirmed = withTimeoutOrNull(DELETE_ACK_TIMEOUT_MS) { result.await() }
                return@withContext when (confirmed) {
                    true -> {
                        emitDelete(file, TransferResult.SUCCESS, action = "ack", reason = "deleted")
                        DeleteOutcome.DELETED
                    }
                    false -> {
                        emitDelete(file, TransferResult.FAILURE, action = "ack", reason = "rejected", recoverable = true)
                        DeleteOutcome.REJECTED
                    }
                    null -> {
                        Log.w(TAG, "删除回执超时(${DELETE_ACK_TIMEOUT_MS}ms),结果未知:${file.diagnosticFileToken(null)}")
                        emitDelete(file, TransferResult.TIMEOUT, action = "timeout", reason = "ack_timeout", recoverable = true)
                        DeleteOutcome.OUTCOME_UNKNOWN
                    }
                }
            } catch (e: Exception) {
                // 写入路径异常时结果未知,不当作删除成功
                Log.e(TAG, "删除文件异常,结果未知: exception=${e.diagnosticException()}")
                // The exception's class name is recorded so the report can tell a write failure
                // apart from an acknowledgement timeout.
                emitDelete(file, TransferResult.FAILURE, action = "request", reason = "write_exception", exceptionClass = e.javaClass.name, recoverable = true)
                DeleteOutcome.OUTCOME_UNKNOWN
            } finally {
                this@DeviceFileCleaner.pendingDeleteResult = null
            }
        }
    }

    /**
     * 删除单个设备文件,未确认删除时重试一次。
     */
    suspend fun deleteDeviceFile(file: DeviceFile) {
        Log.d(TAG, "删除设备文件: ${file.diagnosticFileToken(null)}")
        // This path does not take the isClearing flag. It retries once on any outcome other than
        // DELETED, REJECTED included, so two timeouts can hold the caller about 10 s. A final
        // failure is only logged and never thrown.
        var outcome = this.deleteFileAndAwait(file)
        if (outcome != DeleteOutcome.DELETED) {
            Log.w(TAG, "删除设备文件未确认(outcome=$outcome),重试一次: ${file.diagnosticFileToken(null)}")
            outcome = this.deleteFileAndAwait(file)
        }
        if (outcome != DeleteOutcome.DELETED) {
            Log.w(TAG, "删除设备文件最终未确认(outcome=$outcome,盒子可能残留): ${file.diagnosticFileToken(null)}")
        }
    }

    /**
     * complete on a deferred that is already completed has no effect, so duplicate
     * acknowledgements are ignored, and with no open wait the call does nothing.
     */
    fun onDeleteOk() {
        Log.d(TAG, "文件删除成功")
        this.pendingDeleteResult?.complete(true)
    }

    /**
     * Works like onDeleteOk but completes with false, which deleteFileAndAwait turns into
     * REJECTED.
     */
    fun onDeleteErr() {
        Log.w(TAG, "文件删除失败")
        this.pendingDeleteResult?.complete(false)
    }

    private fun emitDelete(
        file: DeviceFile,
        result: TransferResult,
        action: String,
        reason: String,
        exceptionClass: String? = null,
        recoverable: Boolean = false,
    ) {
        // 诊断上报失败不影响删除流程
        runCatching {
            // runCatching swallows exceptions from both transferContextProvider and emit, so a
            // reporting error cannot turn a confirmed deletion into a failure.
            DeviceTransferDiagnosticLog.emit(
                event = TransferEvent.DEVICE_DELETE, context = this.transferContextProvider(file), stage = TransferStage.DEVICE_DELETE,
                result = result, attributes = mapOf("action" to action, "reason" to reason), exceptionClass = exceptionClass, recoverable = recoverable,
            )
        }
    }

    companion object {
        /**
         * Every log message from this class uses this tag.
         */
        private const val TAG = "DeviceFileSyncManager"

        /** 删除回执等待超时 */
        private const val DELETE_ACK_TIMEOUT_MS = 5_000L
    }
}
