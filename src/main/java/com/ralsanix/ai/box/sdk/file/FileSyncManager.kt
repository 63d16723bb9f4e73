/*
 * Pulls recorded files off a device by sending text commands through the BLE client, reacting to
 * the device messages passed into handleMcuMessage, and writing the incoming bytes into a local
 * file; results go to the listener and the shared event flow. A single transfer sends a U request,
 * learns the size from UploadLen, appends chunks through writeToFile and ends on UploadOver or
 * UploadErr. Batch mode first gathers directory names and (dir, file) entries from listing
 * replies, then requests the queued files one at a time, with each UploadOver moving to the next.
 * All paths share the mutable fields below, and isTransferring gates both new requests and data
 * writes. After a switch to WiFi, received data goes through the same writeToFile.
 */
package com.ralsanix.ai.box.sdk.file

import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.wifi.WifiFileClient
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * File sync manager handling file transfer from the device over BLE and WiFi.
 */
class FileSyncManager(
    private val bleClient: BleClient,
    private val wifiClient: WifiFileClient,
    private val scope: CoroutineScope
) {

    /**
     * With no replay and 10 extra buffer slots, tryEmit never suspends; events emitted while
     * nobody collects are lost, and when a slow collector leaves the buffer full, tryEmit returns
     * false and the event is dropped.
     */
    private val _syncEvents = MutableSharedFlow<SyncEvent>(extraBufferCapacity = 10)
    val syncEvents: SharedFlow<SyncEvent> = _syncEvents.asSharedFlow()

    /**
     * The target file and its open stream are set together when a request starts and cleared
     * together on completion or abort.
     */
    private var currentFile: File? = null
    private var fileOutputStream: FileOutputStream? = null
    /**
     * totalSize comes from UploadLen and receivedSize grows with each written chunk; both are
     * reset to 0 before every file request.
     */
    private var totalSize: Long = 0
    private var receivedSize: Long = 0

    /**
     * Only switchToWifiChannel changes this value, and nothing in this class sets it back to BLE.
     */
    private var currentChannel: TransferChannel = TransferChannel.BLE

    // 批量同步相关
    private var isBatchSync = false
    private var batchOutputDir: File? = null
    private val pendingDirs = mutableListOf<String>()
    /**
     * Files queued in the order they were discovered; currentBatchFileIndex points at the one
     * being requested.
     */
    private val pendingFiles = mutableListOf<Pair<String, String>>() // Pair(dir, file)
    /**
     * StartFile replies are tagged with this directory; while it is null, handleBatchFile ignores
     * them.
     */
    private var currentRequestingDir: String? = null
    private var currentBatchFileIndex = 0
    /**
     * Fixed from pendingFiles.size when the batch starts and compared against the index to decide
     * when the batch ends.
     */
    private var totalBatchFiles = 0

    /**
     * True from the moment a request is sent until completion or abort; writeToFile drops data
     * whenever it is false.
     */
    var isTransferring = false
        private set

    private var listener: Listener? = null

    fun setListener(l: Listener?) {
        listener = l
    }

    interface Listener {
        fun onSyncProgress(progress: Int, total: Int)
        fun onSyncComplete(file: File)
        fun onSyncError(error: String)
        fun onSyncStatus(status: String)
        fun onChannelSwitched(channel: TransferChannel)
    }

    enum class TransferChannel {
        BLE,
        WIFI
    }

    /**
     * Opens the output file before sending the request, so the bytes that follow have a place to
     * land; FileOutputStream truncates any existing file of the same name. Any exception,
     * including an invalid name from resolveOutputFile, clears the flag and is reported.
     */
    suspend fun startFileSync(dir: String, fileName: String, outputDir: File) {
        if (isTransferring) {
            listener?.onSyncError("文件传输已在进行中")
            return
        }

        try {
            isTransferring = true

            // 确保文件名有正确的扩展名
            val fileNameWithExt = if (fileName.endsWith(".mp3")) fileName else "$fileName.mp3"

            currentFile = resolveOutputFile(outputDir, fileNameWithExt)
            fileOutputStream = FileOutputStream(currentFile)
            totalSize = 0
            receivedSize = 0

            val command = "APP&U&$dir&$fileName"
            Log.d("FileSyncManager", "发送文件请求指令: ${safeCommand(command)}")
            bleClient.write(command.toByteArray())

        } catch (e: Exception) {
            isTransferring = false
            listener?.onSyncError("启动文件同步失败: ${e.message}")
        }
    }

    /**
     * Creates the output directory if needed, then hands the work to startFileSync, which repeats
     * the busy check.
     */
    suspend fun syncSingleFile(dir: String, fileName: String, outputDir: File) {
        if (isTransferring) {
            listener?.onSyncError("文件传输已在进行中")
            return
        }

        try {
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }

            Log.d("FileSyncManager", "开始同步单个文件")
            startFileSync(dir, fileName, outputDir)
        } catch (e: Exception) {
            listener?.onSyncError("同步单个文件失败: ${e.message}")
        }
    }

    /**
     * Asks the device to list one directory; each StartFile reply is queued under that directory,
     * and the first one starts the batch.
     */
    suspend fun syncDirectory(dir: String, outputDir: File) {
        if (isTransferring) {
            listener?.onSyncError("文件传输已在进行中")
            return
        }

        try {
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }

            Log.d("FileSyncManager", "开始同步目录")

            // 启动批量同步
            isBatchSync = true
            batchOutputDir = outputDir
            pendingDirs.clear()
            pendingFiles.clear()
            currentBatchFileIndex = 0
            totalBatchFiles = 0
            // Setting the flag here makes other sync calls refuse to start while the listing is
            // awaited.
            isTransferring = true

            // 发送同步指定目录的指令
            val command = "APP&LIST&$dir"
            Log.d("FileSyncManager", "发送同步整个目录指令: ${safeCommand(command)}")
            bleClient.write(command.toByteArray())

            // 记录发送列表指令的目录
            currentRequestingDir = dir

        } catch (e: Exception) {
            isTransferring = false
            listener?.onSyncError("同步目录失败: ${e.message}")
        }
    }

    /**
     * Starts a full sync by requesting the directory list: Dir replies collect names, and DirSum
     * then triggers a listing request for each directory. isTransferring stays false until
     * startBatchFileSync sets it.
     */
    suspend fun syncAllFiles(outputDir: File) {
        if (isTransferring) {
            listener?.onSyncError("文件传输已在进行中")
            return
        }

        try {
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }

            // 启动批量同步
            isBatchSync = true
            batchOutputDir = outputDir
            pendingDirs.clear()
            pendingFiles.clear()
            currentBatchFileIndex = 0
            totalBatchFiles = 0

            Log.d("FileSyncManager", "开始同步所有文件")

            // 获取所有目录列表
            Log.d("FileSyncManager", "发送获取目录列表指令: APP&LIST_DIRS")
            bleClient.write("APP&LIST_DIRS".toByteArray())

        } catch (e: Exception) {
            listener?.onSyncError("同步所有文件失败: ${e.message}")
        }
    }

    /**
     * Routes each device message to the single-transfer or batch handler according to isBatchSync;
     * listing messages are ignored outside batch mode.
     */
    fun handleMcuMessage(message: McuMessage) {
        Log.d(
            "FileSyncManager",
            "收到MCU消息: ${message::class.java.simpleName}, isBatchSync=$isBatchSync, isTransferring=$isTransferring"
        )

        when (message) {
            is McuMessage.UploadLen -> {
                // Used by writeToFile as the denominator of the progress percentage.
                totalSize = message.len
                Log.d("FileSyncManager", "收到文件大小: ${totalSize}字节")
                listener?.onSyncStatus("文件大小: ${totalSize}字节")
                _syncEvents.tryEmit(SyncEvent.Started(totalSize))
            }

            is McuMessage.UploadOver -> {
                Log.d("FileSyncManager", "文件传输完成")
                if (isBatchSync) {
                    // 批量同步模式，完成当前文件
                    completeBatchFile()
                } else {
                    // 普通同步模式
                    completeTransfer()
                }
            }

            is McuMessage.UploadErr -> {
                Log.e("FileSyncManager", "文件传输错误")
                if (isBatchSync) {
                    abortBatchSync("设备上传文件出错")
                } else {
                    abortTransferInternal("设备上传文件出错")
                }
            }

            is McuMessage.Dir -> {
                Log.d("FileSyncManager", "收到目录信息")
                if (isBatchSync) {
                    // 处理批量同步的目录信息
                    handleBatchDir(message.name)
                }
            }

            is McuMessage.DirSum -> {
                Log.d("FileSyncManager", "收到目录总数: ${message.count}")
                if (isBatchSync) {
                    // 处理批量同步的目录总数
                    handleBatchDirSum(message.count)
                }
            }

            is McuMessage.StartFile -> {
                Log.d("FileSyncManager", "收到文件开始")
                if (isBatchSync) {
                    // 处理批量同步的文件开始
                    handleBatchFile(message.fileName)
                }
            }

            is McuMessage.FileInfo -> {
                Log.d("FileSyncManager", "收到文件信息: duration=${message.duration}")
                if (isBatchSync) {
                    // 处理批量同步的文件信息
                    handleBatchFileInfo(message.dir, message.fileName, message.duration)
                }
            }

            else -> {
                Log.d("FileSyncManager", "未处理的消息类型: ${message::class.java.simpleName}")
            }
        }
    }

    /**
     * Does nothing unless a transfer is active; after telling the device to switch, it launches a
     * coroutine that passes each received chunk to writeToFile, so any chunk that arrives after an
     * abort is skipped there.
     */
    fun switchToWifiChannel() {
        if (!isTransferring) return

        try {
            Log.d("FileSyncManager", "发送切换到WiFi指令: APP&U&WIFI")
            bleClient.write("APP&U&WIFI".toByteArray())
            currentChannel = TransferChannel.WIFI
            listener?.onChannelSwitched(currentChannel)

            scope.launch {
                wifiClient.receive { _, data ->
                    writeToFile(data)
                }
            }

        } catch (e: Exception) {
            listener?.onSyncError("切换到WiFi通道失败: ${e.message}")
        }
    }

    /**
     * The shared sink for both channels: it appends the chunk, flushes it, updates the counters
     * and reports progress. A write failure aborts the transfer and deletes the partial file.
     */
    fun writeToFile(data: ByteArray) {
        if (!isTransferring || fileOutputStream == null) {
            Log.w(
                "FileSyncManager",
                "跳过文件数据写入: isTransferring=${isTransferring}, fileOutputStream=${fileOutputStream != null}"
            )
            return
        }

        try {
            fileOutputStream?.write(data)
            fileOutputStream?.flush()
            receivedSize += data.size

            // 预览数据（前8个字节）
            if (data.size > 0) {
                val preview =
                    data.take(8).joinToString(" ") { "%02X".format(it) }
                Log.d("FileSyncManager", "写入数据预览: $preview...")
            }

            // The multiplication happens in Long before the division, for example 1536 * 100 /
            // 4096 = 37; before UploadLen arrives totalSize is 0, so the result is 0.
            val progress = if (totalSize > 0) {
                (receivedSize * 100 / totalSize).toInt()
            } else 0

            listener?.onSyncProgress(progress, 100)
            _syncEvents.tryEmit(SyncEvent.Progress(progress, totalSize, receivedSize))

        } catch (e: Exception) {
            // FileSyncManager 不记录文件路径信息，只记录错误类型
            Log.e("FileSyncManager", "写入文件失败: exception=${e.javaClass.simpleName}")
            abortTransferInternal("写入文件失败: ${e.message}")
        }
    }

    /**
     * Closes the stream and reports success only for a file that exists and has non-zero length;
     * otherwise it reports an error.
     */
    private fun completeTransfer() {
        isTransferring = false

        try {
            fileOutputStream?.close()
            fileOutputStream = null

            currentFile?.let { file ->
                if (file.exists() && file.length() > 0) {
                    listener?.onSyncComplete(file)
                    _syncEvents.tryEmit(SyncEvent.Completed(file))
                } else {
                    listener?.onSyncError("文件传输完成但文件为空")
                }
            }

            currentFile = null

        } catch (e: Exception) {
            listener?.onSyncError("完成传输失败: ${e.message}")
        }
    }

    /**
     * Tells the device to stop, then cleans up locally; if the BLE write throws, the local cleanup
     * still runs with a different reason.
     */
    fun abortTransfer() {
        if (!isTransferring) return

        try {
            Log.d("FileSyncManager", "发送取消传输指令: APP&SHUT")
            bleClient.write("APP&SHUT".toByteArray())
            abortTransferInternal("用户取消传输")
        } catch (e: Exception) {
            abortTransferInternal("取消传输失败: ${e.message}")
        }
    }

    /**
     * Close and delete failures are swallowed so that the listener and the flow are always told
     * the reason.
     */
    private fun abortTransferInternal(reason: String) {
        isTransferring = false

        try {
            fileOutputStream?.close()
            fileOutputStream = null

            currentFile?.delete()
            currentFile = null
        } catch (e: Exception) {
            // Ignore
        }

        listener?.onSyncError(reason)
        _syncEvents.tryEmit(SyncEvent.Error(reason))
    }

    // 批量同步相关方法
    private fun handleBatchDir(dirName: String) {
        if (isBatchSync) {
            pendingDirs.add(dirName)
            Log.d("FileSyncManager", "发现目录: $dirName")
        }
    }

    /**
     * Queues the entry under the directory whose listing is awaited; the first entry starts the
     * batch at once, with totalBatchFiles taken at that moment.
     */
    private fun handleBatchFile(fileName: String) {
        if (isBatchSync && currentRequestingDir != null) {
            pendingFiles.add(Pair(currentRequestingDir!!, fileName))
            Log.d("FileSyncManager", "发现文件")

            // 第一个文件到来时，静默开始同步
            if (pendingFiles.size == 1) {
                Log.d("FileSyncManager", "开始同步第一个文件")
                // 开始同步第一个文件
                startBatchFileSync()
            }
        }
    }

    /**
     * Uses the directory carried in the message rather than currentRequestingDir; the size
     * argument is only logged.
     */
    private fun handleBatchFileInfo(dir: String, fileName: String, size: Int) {
        if (isBatchSync) {
            pendingFiles.add(Pair(dir, fileName))
            Log.d("FileSyncManager", "发现文件: size=${size}KB")
        }
    }

    /**
     * The count is only logged. The coroutine sends one listing request per collected directory, 2
     * s apart, then waits another 2 s before starting; for 3 directories that is about 8 s before
     * the first file request.
     */
    private fun handleBatchDirSum(count: Int) {
        if (isBatchSync) {
            Log.d("FileSyncManager", "目录总数: $count, 已发现: ${pendingDirs.size}")

            // 遍历所有目录，获取每个目录下的文件列表
            scope.launch {
                for (dir in pendingDirs) {
                    currentRequestingDir = dir
                    Log.d("FileSyncManager", "获取目录文件列表: <file-redacted>")
                    // 生成获取文件列表的指令
                    val command = "APP&LIST&$dir"
                    Log.d("FileSyncManager", "发送获取文件列表指令: ${safeCommand(command)}")
                    bleClient.write(command.toByteArray())
                    // 等待一段时间，让设备处理请求并发送文件信息
                    delay(2000)
                }

                // 不直接开始同步，等待一段时间让所有目录的文件信息都返回
                currentRequestingDir = null
                delay(2000)

                // 然后开始同步所有文件
                startBatchFileSync()
            }
        }
    }

    /**
     * An empty queue ends the batch immediately through completeBatchSync, which still reports
     * completion.
     */
    private fun startBatchFileSync() {
        if (!isBatchSync || pendingFiles.isEmpty()) {
            Log.d("FileSyncManager", "没有发现文件，批量同步完成")
            listener?.onSyncStatus("没有发现文件")
            completeBatchSync()
            return
        }

        totalBatchFiles = pendingFiles.size
        currentBatchFileIndex = 0
        isTransferring = true

        Log.d("FileSyncManager", "开始批量同步，共 ${pendingFiles.size} 个文件")
        listener?.onSyncStatus("发现 ${pendingFiles.size} 个文件，开始同步...")

        // 开始同步第一个文件
        syncNextBatchFile()
    }

    /**
     * A finished file is reported only if it is non-empty; either way the index advances, so one
     * empty file does not stop the rest of the batch.
     */
    private fun completeBatchFile() {
        if (!isBatchSync) return

        try {
            fileOutputStream?.close()
            fileOutputStream = null

            currentFile?.let { file ->
                if (file.exists() && file.length() > 0) {
                    Log.d("FileSyncManager", "文件同步完成: size=${file.length()}B")
                    listener?.onSyncComplete(file)
                    _syncEvents.tryEmit(SyncEvent.Completed(file))
                }
            }

            currentFile = null

            // 继续下一个文件
            currentBatchFileIndex++
            if (currentBatchFileIndex < totalBatchFiles) {
                syncNextBatchFile()
            } else {
                // 所有文件同步完成
                completeBatchSync()
            }

        } catch (e: Exception) {
            abortBatchSync("完成文件传输失败: ${e.message}")
        }
    }

    /**
     * Resolves the entry at the current index into a fresh output file and requests it; past the
     * end of the queue, the batch completes instead.
     */
    private fun syncNextBatchFile() {
        if (currentBatchFileIndex >= pendingFiles.size) {
            completeBatchSync()
            return
        }

        val (dir, fileName) = pendingFiles[currentBatchFileIndex]

        Log.d("FileSyncManager", "开始同步文件 ${currentBatchFileIndex + 1}/$totalBatchFiles")

        try {
            isTransferring = true

            // 确保文件名有正确的扩展名
            val fileNameWithExt = if (fileName.endsWith(".mp3")) fileName else "$fileName.mp3"

            // batchOutputDir is set when the batch starts; the same path check as for single files
            // rejects names that resolve outside it.
            currentFile = resolveOutputFile(batchOutputDir, fileNameWithExt)
            fileOutputStream = FileOutputStream(currentFile)
            totalSize = 0
            receivedSize = 0

            listener?.onSyncStatus("同步文件 ${currentBatchFileIndex + 1}/$totalBatchFiles: $fileName")

            // 发送文件请求指令
            val command = "APP&U&$dir&$fileName"
            Log.d("FileSyncManager", "发送文件请求指令: ${safeCommand(command)}")
            bleClient.write(command.toByteArray())

        } catch (e: Exception) {
            abortBatchSync("启动文件同步失败: ${e.message}")
        }
    }

    /**
     * Passes commands through the protocol sanitizer so that only the sanitized text reaches the
     * log.
     */
    private fun safeCommand(command: String): String {
        return BleProtocolLogSanitizer.sanitize(command.toByteArray(Charsets.UTF_8)).text
    }

    /**
     * Canonical paths resolve ".." and symlinks; for example, "../x.mp3" under /data/out resolves
     * to /data/x.mp3, which lacks the prefix "/data/out/" and throws. The trailing separator stops
     * a sibling such as /data/outer from passing the check.
     */
    private fun resolveOutputFile(outputDir: File?, name: String): File {
        val base = (outputDir ?: File("")).canonicalFile
        val target = File(outputDir, name).canonicalFile
        // Adds no second separator when the base path already ends with one, as the filesystem
        // root does.
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        if (!target.path.startsWith(prefix)) {
            throw IllegalArgumentException("文件名无效")
        }
        return target
    }

    private fun completeBatchSync() {
        // 清空状态前保留输出目录，用于完成回调
        val outputDir = batchOutputDir
        isBatchSync = false
        isTransferring = false
        batchOutputDir = null
        pendingDirs.clear()
        pendingFiles.clear()
        currentBatchFileIndex = 0
        totalBatchFiles = 0

        Log.d("FileSyncManager", "批量同步完成")
        listener?.onSyncComplete(File(outputDir, "batch_complete"))
    }

    /**
     * Clears every piece of batch state before touching the file, so later UploadOver or listing
     * messages fall through to the non-batch branches.
     */
    private fun abortBatchSync(reason: String) {
        isBatchSync = false
        isTransferring = false
        batchOutputDir = null
        pendingDirs.clear()
        pendingFiles.clear()
        currentBatchFileIndex = 0
        totalBatchFiles = 0

        try {
            fileOutputStream?.close()
            fileOutputStream = null

            currentFile?.delete()
            currentFile = null
        } catch (e: Exception) {
            // Ignore
        }

        listener?.onSyncError(reason)
        _syncEvents.tryEmit(SyncEvent.Error(reason))
    }

}
