/*
 * Receives one file from a device over a TCP socket and writes it to a local file, stopping when a
 * fixed end-marker byte sequence arrives. startTransfer prepares the file: it truncates it to the
 * resume offset and can first check an overlap window of local bytes against the socket. It then
 * connects or reuses the socket and launches a detached coroutine running receiveFileData, which
 * writes data until the marker appears. Each request takes a ticket from transferGeneration, and
 * the stop, cleanup and retire calls bump it so older readers exit without touching shared fields.
 * State, progress and the current path are published through StateFlows, and the socket reads
 * shown here hold readLock.
 */
package com.ralsanix.ai.box.sdk.wifi

import android.util.Log

import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Host and port default to what DeviceWifiAddress resolves from the constants below. readRateLimit
 * wraps every socket read made in this class.
 */
class SocketFileTransfer internal constructor(
    private val readRateLimit: WifiReadRateLimit = WifiReadRateLimit(),
    private val deviceHost: String = DeviceWifiAddress.host(DEVICE_IP),
    private val devicePort: Int = DeviceWifiAddress.port(DEVICE_PORT),
) {

    companion object {
        private const val DEVICE_IP = "192.168.200.1"
        private const val DEVICE_PORT = 8475
        private const val CONNECT_TIMEOUT_MS = 5000

        /**
         * receiveFileData applies this to the socket. A device that stays silent this long makes
         * the read throw, and the transfer ends in ERROR.
         */
        private const val READ_TIMEOUT_MS = 30000

        /**
         * Used only while probeEndMarker waits for late bytes; the previous socket timeout is
         * restored afterwards.
         */
        private const val END_MARKER_PROBE_TIMEOUT_MS = 2000

        /**
         * How long startTransfer waits for an earlier reader job to finish before refusing to
         * start.
         */
        private const val PREVIOUS_READER_JOIN_TIMEOUT_MS = 5_000L

        /**
         * Default socket read timeout for the overlap check. It is public so callers can pass the
         * same value to startTransfer.
         */
        const val OVERLAP_VERIFY_TIMEOUT_MS = 15_000
    }

    /**
     * Thrown by startTransfer when bytes from the socket differ from the local bytes at the resume
     * offset. verifiedBytes is the window size and firstDiffIndex is the offset inside that
     * window.
     */
    class OverlapMismatchException(
        val verifiedBytes: Long, val firstDiffIndex: Int
    ) : Exception("重叠校验失败: 前 ${verifiedBytes}B 中第 $firstDiffIndex 字节起与本地不符")

    /**
     * Thrown by startTransfer when the socket delivered fewer overlap bytes than the window holds
     * before the read timed out.
     */
    class OverlapVerifyTimeoutException(
        val receivedBytes: Long, val expectedBytes: Long
    ) : Exception("重叠校验超时: 仅收到 $receivedBytes / $expectedBytes B")

    /**
     * Outcome of verifyOverlapWindow. In Match, received is the number of window bytes written
     * back to the file. ended makes startTransfer finish without launching a reader.
     */
    private sealed class OverlapResult {
        data class Match(val received: Int, val ended: Boolean) : OverlapResult()
        data class Mismatch(val firstDiffIndex: Int) : OverlapResult()
        data class Timeout(val received: Long) : OverlapResult()
    }

    /**
     * Socket and streams are shared by every request until disconnectSocket or a new connection
     * replaces them.
     */
    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Open output of the current request. Whoever closes it nulls the field only if it still holds
     * that same stream.
     */
    private var fileOutputStream: FileOutputStream? = null
    /**
     * Only used in the EOF message when the stream ends without the marker.
     */
    private var expectedFileSize: Long = 0L
    private var transferJob: Job? = null
    /**
     * Job cancelled by a stop call, kept so startTransfer and stopTransferAllAndAwaitWriter can
     * join it before reusing the socket.
     */
    private var retiringWriter: Job? = null

    private val readLock = Any()

    private val _transferState = MutableStateFlow(TransferState.IDLE)
    val transferState: StateFlow<TransferState> = _transferState.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    private val _currentFile = MutableStateFlow<String?>(null)
    val currentFile: StateFlow<String?> = _currentFile.asStateFlow()

    /**
     * Set just before the reader launches and cleared by the stop calls or by the reader's finally
     * block. While it is set, the receive loop keeps running and startTransfer refuses to start.
     */
    private val isTransferring = AtomicBoolean(false)

    /**
     * Ticket counter. A reader or pending start whose ticket no longer matches exits quietly and
     * leaves state, streams and flags to the newer owner.
     */
    private val transferGeneration = AtomicLong(0L)

    @Volatile
    var resumeFromOffset: Long = 0L
        private set

    /**
     * Bytes written during this request, including any overlap bytes written back by
     * startTransfer.
     */
    @Volatile
    var bytesReceived: Long = 0L
        private set

    /**
     * Total length of the local file. Example: a resume offset of 1000 plus 500 received bytes
     * gives 1500.
     */
    val fileBytesWritten: Long get() = resumeFromOffset + bytesReceived

    /**
     * null while a request is running, true once the marker was seen. It is reset to null by
     * startTransfer and by retireCompletedFileReader.
     */
    @Volatile
    var endMarkerReceived: Boolean? = null

    /**
     * Set when a finished file's socket is kept for the next file. The next reader then strips
     * leading duplicate marker bytes. A new connection or a disconnect clears it.
     */
    @Volatile
    private var connectionCarriedCompletedFile = false

    /**
     * What the scanner derived from the bytes after the last marker. The next reader on this
     * connection uses it as the prefix to strip instead of the full marker.
     */
    @Volatile
    private var duplicateEndRemainder: ByteArray? = null

    /**
     * Invoked on an IO thread when a file completes, either in startTransfer's overlap shortcut or
     * in the reader.
     */
    var onSocketFileTransferComplete: (() -> Unit)? = null

    suspend fun connect(connectTimeoutMs: Int = CONNECT_TIMEOUT_MS): Result<Unit> = try {
        connectSocket(connectTimeoutMs)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Reuses an open connected socket; otherwise it closes the old one and opens a new one. Any
     * failure is logged and rethrown.
     */
    private suspend fun connectSocket(connectTimeoutMs: Int = CONNECT_TIMEOUT_MS) {
        withContext(Dispatchers.IO) {
            try {
                if (socket != null && socket?.isConnected == true && socket?.isClosed == false) {
                    Log.d("SocketFileTransfer", "[文件同步]--复用现有Socket连接")
                    _transferState.value = TransferState.CONNECTED
                    return@withContext
                }

                Log.d("SocketFileTransfer", "[文件同步]--连接Socket: $deviceHost:$devicePort")

                socket?.let {
                    try {
                        it.close()
                    } catch (e: Exception) {
                        Log.w("SocketFileTransfer", "关闭旧Socket失败: exception=${e.javaClass.simpleName}")
                    }
                }

                // These flags describe the previous connection, so they must not carry over to a
                // fresh one.
                connectionCarriedCompletedFile = false
                duplicateEndRemainder = null

                val newSocket = Socket().also { s ->
                    BoxHotspotNetwork.bindSocket(s)
                    s.connect(InetSocketAddress(deviceHost, devicePort), connectTimeoutMs)
                }
                socket = newSocket

                // The PushbackInputStream wrapper is required: verifyOverlapWindow returns
                // Timeout(0) for any other stream type. Up to 16384 bytes can be unread back into
                // it.
                inputStream = PushbackInputStream(newSocket.getInputStream(), 16384)
                outputStream = newSocket.getOutputStream()

                _transferState.value = TransferState.CONNECTED
                Log.d("SocketFileTransfer", "[文件同步]--Socket连接成功")

            } catch (e: Exception) {
                Log.e("SocketFileTransfer", "[文件同步]--Socket连接失败: exception=${e.javaClass.simpleName}")
                throw e
            }
        }
    }

    /**
     * Closes both streams, then the socket. Fields are cleared only if the socket is closed and
     * was not replaced during the close. Returns true when there was no socket at all.
     */
    private fun disconnectSocket(): Boolean {
        val s = socket
        runCatching { inputStream?.close() }.onFailure { Log.e("SocketFileTransfer", "关闭连接资源失败: exception=${it.javaClass.simpleName}") }
        runCatching { outputStream?.close() }.onFailure { Log.e("SocketFileTransfer", "关闭连接资源失败: exception=${it.javaClass.simpleName}") }
        runCatching { s?.close() }.onFailure { Log.e("SocketFileTransfer", "关闭连接资源失败: exception=${it.javaClass.simpleName}") }
        val socketClosed = s?.isClosed ?: true
        if (socketClosed && socket === s) {
            inputStream = null
            outputStream = null
            connectionCarriedCompletedFile = false
            duplicateEndRemainder = null
            socket = null
        }
        return socketClosed
    }

    /**
     * Sets a temporary read timeout for the comparison and restores the previous one in finally.
     * If no stream exists, it reports Timeout(0) without reading.
     */
    private fun verifyOverlapWindow(expected: ByteArray, timeoutMs: Int): OverlapResult {
        val input = inputStream ?: return OverlapResult.Timeout(0L)
        val s = socket
        // If the current timeout cannot be read, READ_TIMEOUT_MS is what gets restored.
        val prevTimeout = if (s != null) runCatching { s.soTimeout }.getOrDefault(READ_TIMEOUT_MS) else READ_TIMEOUT_MS
        return try {
            if (s != null) {
                runCatching { s.soTimeout = timeoutMs }.onFailure {
                    Log.w("SocketFileTransfer", "[重叠校验] 设置读超时失败: exception=${it.javaClass.simpleName}")
                }
            }
            val pushback = input as? PushbackInputStream
                ?: return OverlapResult.Timeout(0L)
            // When consumeArmed returns true, the first byte of the first non-empty read is
            // altered by one. The comparison then sees bytes that differ from the stream.
            val injectOverlapFault = OverlapFaultInjector.consumeArmed()
            var injected = false
            when (val r = SocketOverlapReader.read(expected, pushback) { buf ->
                val count = readRateLimit.readBlocking {
                    // The lock is held only around the read itself, not while the rate limiter
                    // waits.
                    synchronized(readLock) { pushback.read(buf) }
                }
                if (count > 0 && injectOverlapFault && !injected) {
                    buf[0] = (buf[0] + 1).toByte()
                    injected = true
                }
                count
            }) {
                is SocketOverlapReader.Result.Verified -> {
                    OverlapResult.Match(r.received, r.ended)
                }
                is SocketOverlapReader.Result.Mismatch -> {
                    OverlapResult.Mismatch(r.index)
                }
                is SocketOverlapReader.Result.Incomplete -> {
                    OverlapResult.Timeout(r.received.toLong())
                }
            }
        } finally {
            if (s != null) {
                runCatching { s.soTimeout = prevTimeout }.onFailure {
                    Log.w("SocketFileTransfer", "[重叠校验] 复原读超时失败: exception=${it.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * Precondition: no earlier reader is still running. A running job is refused unless its marker
     * has already arrived, and a finished or finishing job is joined for up to 5 s. Example:
     * offset 1000, overlap 256, local length 1500. Bytes 1000 to 1255 are read first, then the
     * file is cut to 1000 and opened for append. If the socket repeats them, they are written back
     * and the reader continues with bytesReceived 256.
     */
    suspend fun startTransfer(
        filePath: String,
        expectedSize: Long = 0L,
        appendFromOffset: Long = 0L,
        verifyOverlapBytes: Long = 0L,
        verifyTimeoutMs: Int = OVERLAP_VERIFY_TIMEOUT_MS
    ): Result<Unit> = withContext(Dispatchers.IO) {
        var ticket: Long? = null
        var newOutputStream: FileOutputStream? = null
        try {
            (transferJob ?: retiringWriter)?.let { previous ->
                if (previous.isActive && endMarkerReceived != true) {
                    return@withContext Result.failure(
                        IllegalStateException("previous socket reader is still active")
                    )
                }
                val joined = withTimeoutOrNull(PREVIOUS_READER_JOIN_TIMEOUT_MS) {
                    previous.join()
                    true
                } ?: false
                if (!joined) {
                    return@withContext Result.failure(IllegalStateException("previous socket reader did not exit"))
                }
            }
            if (isTransferring.get()) {
                return@withContext Result.failure(
                    IllegalStateException("previous socket writer remains active")
                )
            }
            Log.d("SocketFileTransfer", "[文件同步]--开始WiFi文件传输: 本次应收=${expectedSize}B,续传起点=${appendFromOffset}B")

            // Any stop between here and the launch bumps the counter. The checks below then throw,
            // and the catch closes only this request's stream.
            val currentTicket = transferGeneration.incrementAndGet()
            ticket = currentTicket

            _transferState.value = TransferState.CONNECTING
            _currentFile.value = filePath
            bytesReceived = 0L
            endMarkerReceived = null
            expectedFileSize = expectedSize
            // Negative offsets become 0, which means a full rewrite.
            resumeFromOffset = appendFromOffset.coerceAtLeast(0L)

            val file = File(filePath)
            file.parentFile?.mkdirs()
            val overlapExpected = if (verifyOverlapBytes > 0L && resumeFromOffset > 0L) {
                // The window must fit in one ByteArray, whose size is an Int.
                require(verifyOverlapBytes <= Int.MAX_VALUE.toLong()) {
                    "Overlap window exceeds addressable memory"
                }
                // The overlap bytes are read before the truncation below, which would otherwise
                // remove them.
                val available = (file.length() - resumeFromOffset).coerceAtLeast(0L)
                require(available >= verifyOverlapBytes) {
                    "Current local overlap source is unavailable"
                }
                val expected = ByteArray(verifyOverlapBytes.toInt())
                RandomAccessFile(file, "r").use { source ->
                    source.seek(resumeFromOffset)
                    source.readFully(expected)
                }
                expected
            } else {
                null
            }

            if (resumeFromOffset <= 0L) {
                // Opening without append empties any existing file.
                fileOutputStream = FileOutputStream(file)
            } else {
                val existingSize = if (file.exists()) file.length() else 0L
                // Resuming past the end of the file would leave a gap, so it is rejected and
                // reported as ERROR.
                if (existingSize < resumeFromOffset) {
                    throw IllegalArgumentException(
                        "续传起点越界: appendFromOffset=$resumeFromOffset > 文件实际长度=$existingSize"
                    )
                }
                if (existingSize > resumeFromOffset) {
                    java.io.RandomAccessFile(file, "rw").use { it.setLength(resumeFromOffset) }
                    Log.i("SocketFileTransfer", "[文件同步]--续传前截断: ${existingSize}B → ${resumeFromOffset}B")
                }
                fileOutputStream = FileOutputStream(file, true)
            }
            val opened = fileOutputStream ?: throw IOException("文件输出流未创建")
            newOutputStream = opened

            // Opened after the file so that a connect failure lands in the catch, which closes the
            // stream and sets ERROR.
            connectSocket()

            var newWriterFrom = 0L
            overlapExpected?.let { expected ->
                val overlap = verifyOverlapWindow(expected, verifyTimeoutMs)
                // Rechecked after the blocking comparison because a stop or cancellation may have
                // happened while it waited.
                coroutineContext.ensureActive()
                if (transferGeneration.get() != currentTicket) {
                    throw IllegalStateException("Socket request retired during source comparison")
                }
                when (overlap) {
                    is OverlapResult.Mismatch -> throw OverlapMismatchException(expected.size.toLong(), overlap.firstDiffIndex)
                    is OverlapResult.Timeout -> throw OverlapVerifyTimeoutException(overlap.received, expected.size.toLong())
                    is OverlapResult.Match -> {
                        // Restores the verified bytes that the truncation removed, so the reader's
                        // bytes follow them in the file.
                        opened.write(expected, 0, overlap.received)
                        opened.flush()
                        newWriterFrom = overlap.received.toLong()
                        bytesReceived = newWriterFrom
                        // The whole remaining file arrived inside the window, so the request
                        // completes here without a reader.
                        if (overlap.ended) {
                            opened.close()
                            if (fileOutputStream === opened) fileOutputStream = null
                            endMarkerReceived = true
                            duplicateEndRemainder = null
                            isTransferring.set(false)
                            _transferState.value = TransferState.COMPLETED
                            _progress.value = 1f
                            onSocketFileTransferComplete?.invoke()
                            return@withContext Result.success(Unit)
                        }
                    }
                }
            }
            coroutineContext.ensureActive()
            if (transferGeneration.get() != currentTicket) {
                throw IllegalStateException("Socket request retired before reader start")
            }

            // Must be true before the launch, or the receive loop would exit at once.
            isTransferring.set(true)

            transferJob?.cancel()
            // The reader runs in its own scope, not the caller's, so startTransfer returns once it
            // is launched. The outcome is reported through transferState and the callback.
            transferJob = CoroutineScope(Dispatchers.IO).launch {
                receiveFileData(currentTicket, opened, newWriterFrom)
            }

            Result.success(Unit)

        } catch (e: Exception) {
            // A request that was retired by a newer ticket fails quietly and leaves the shared
            // state alone.
            if (ticket != null && transferGeneration.get() != ticket) {
                runCatching { newOutputStream?.close() }
                return@withContext Result.failure(e)
            }
            Log.e("SocketFileTransfer", "开始传输失败: exception=${e.javaClass.simpleName}")
            _transferState.value = TransferState.ERROR
            runCatching { fileOutputStream?.close() }.onFailure { Log.e("SocketFileTransfer", "关闭文件流失败: exception=${it.javaClass.simpleName}") }
            fileOutputStream = null
            isTransferring.set(false)
            Result.failure(e)
        }
    }

    /**
     * Reads until the marker, end of stream, a stop, or a ticket change. Each chunk goes through
     * EndMarkerScanner.step, which says how many bytes can be written and which trailing bytes to
     * hold in pendingEndTail. A marker split across reads is thus still found, and its bytes are
     * not written.
     */
    internal suspend fun receiveFileData(generation: Long, output: FileOutputStream, initialBytesReceived: Long = 0L): Unit = withContext(Dispatchers.IO) {
        try {
            Log.d("SocketFileTransfer", "[文件同步]--开始接收文件数据")
            _transferState.value = TransferState.TRANSFERRING
            var totalReceived = initialBytesReceived

            // With no stream the body returns at once, but finally still closes output and clears
            // isTransferring.
            val input = inputStream ?: return@withContext

            try { socket?.soTimeout = READ_TIMEOUT_MS } catch (e: Exception) { Log.w("SocketFileTransfer", "设置读超时失败: exception=${e.javaClass.simpleName}") }

            val stateSnap = "isTransferring=${isTransferring.get()}, isClosed=${socket?.isClosed}, isConnected=${socket?.isConnected}"
            Log.d("SocketFileTransfer", "开始接收文件数据，初始状态: $stateSnap")

            val expectedSizeSnapshot = expectedFileSize
            val buffer = ByteArray(8192)

            val endMarker = byteArrayOf(0xBA.toByte(), 0x5A, 0x02, 0x8F.toByte(), 0x04)
            var pendingEndTail = ByteArray(0)
            // A connection that already delivered a file may start with a repeated end marker
            var duplicateBuffer: ByteArray? = if (connectionCarriedCompletedFile) ByteArray(0) else null
            var markerFound = false

            while (isTransferring.get() && isCurrent(generation) && !Thread.currentThread().isInterrupted) {
                var bytesRead = readRateLimit.read { synchronized(readLock) { input.read(buffer) } }
                // A read of -1 or 0 ends the loop. Without a marker, that becomes an EOFException
                // below.
                if (!isCurrent(generation) || bytesRead <= 0) break

                var source = buffer
                val pending = duplicateBuffer
                if (pending != null) {
                    // Bytes collect across reads until the scanner can decide. A null result means
                    // it needs more bytes, so reading continues.
                    val combined = pending + buffer.copyOf(bytesRead)
                    duplicateBuffer = combined
                    val prefix = duplicateEndRemainder ?: endMarker
                    val skip = EndMarkerScanner.leadingDuplicateMarkerLength(combined, combined.size, prefix)
                        ?: continue
                    if (skip > 0) {
                        Log.i("SocketFileTransfer", "[结束符核查] reader 开头的重复结束符已丢弃 ${skip}B")
                    }
                    // The leading duplicate bytes are dropped. The rest of the chunk goes through
                    // the normal marker scan, and duplicate checking stops.
                    source = combined.copyOfRange(skip, combined.size)
                    bytesRead = source.size
                    duplicateBuffer = null
                }

                val decision = EndMarkerScanner.step(pendingEndTail, source, bytesRead, endMarker)
                if (decision.writableLen > 0) {
                    output.write(decision.source, 0, decision.writableLen)
                    totalReceived += decision.writableLen
                }
                pendingEndTail = decision.newHeld
                bytesReceived = totalReceived
                if (decision.hit) {
                    // The bytes after the marker decide what the next reader on this connection
                    // must strip.
                    val tail = decision.source.copyOfRange(decision.hitIndex + endMarker.size, decision.source.size)
                    duplicateEndRemainder = EndMarkerScanner.duplicateRemainderAfterEnd(tail, endMarker)
                    endMarkerReceived = true
                    markerFound = true
                    break
                }
            }

            val stateEnd =
                "isTransferring=${isTransferring.get()}, isClosed=${socket?.isClosed}, isConnected=${socket?.isConnected}"
            Log.d("SocketFileTransfer", "文件接收循环结束，最终状态: $stateEnd")

            // A stopped or superseded reader sets no state and fires no callback.
            if (!isCurrent(generation)) {
                Log.w("SocketFileTransfer", "[文件同步]--reader 已被停止/新传输取代(代次 $generation),静默退出")
                return@withContext
            }

            if (!markerFound) {
                throw EOFException("WiFi socket 接收未完成: actual=$totalReceived expected=$expectedSizeSnapshot")
            }

            output.flush()
            Log.d("SocketFileTransfer", "[文件同步]--文件传输完成，总接收字节: $totalReceived")
            // The callback runs before the state changes to COMPLETED.
            onSocketFileTransferComplete?.invoke()
            _transferState.value = TransferState.COMPLETED
            _progress.value = 1f

        } catch (e: Exception) {
            Log.e("SocketFileTransfer", "[文件同步]--接收数据失败: exception=${e.javaClass.simpleName}")
            // Errors from a stale reader are logged only, so a newer request's state is not
            // overwritten.
            if (isCurrent(generation)) {
                _transferState.value = TransferState.ERROR
            }
        } finally {
            try {
                output.close()
            } catch (e: Exception) {
                Log.e("SocketFileTransfer", "关闭文件输出流失败: exception=${e.javaClass.simpleName}")
            } finally {
                // A stale reader must not clear the stream or the flag of a newer request.
                if (isCurrent(generation)) {
                    if (fileOutputStream === output) fileOutputStream = null
                    isTransferring.set(false)
                }
            }
        }
    }

    private fun isCurrent(generation: Long): Boolean = transferGeneration.get() == generation

    /**
     * Waits up to 2 s for up to 16 bytes and returns true only if they contain the marker. A
     * timeout, a closed stream or an error returns false. If the old timeout cannot be read, 0 (no
     * timeout) is restored.
     */
    private fun probeEndMarker(stream: InputStream, marker: ByteArray): Boolean {
        val s = socket ?: return false
        val prevTimeout = try { s.soTimeout } catch (_: Exception) { 0 }
        return try {
            s.soTimeout = END_MARKER_PROBE_TIMEOUT_MS
            val probeBuf = ByteArray(16)
            val n = synchronized(readLock) { stream.read(probeBuf) }
            if (n > 0) Log.i("SocketFileTransfer", "[结束符核查] size 后探测窗口(${END_MARKER_PROBE_TIMEOUT_MS}ms)收到 $n 字节")
            when {
                n <= 0 -> {
                    Log.w("SocketFileTransfer", "[结束符核查] probe 窗口无后续字节(结束符多与数据同段、已由收满段尾字节判定;真实结束符 BA5A028F04)")
                    false
                }
                EndMarkerScanner.indexOf(probeBuf.copyOf(n), marker) >= 0 -> {
                    Log.i("SocketFileTransfer", "[结束符核查] probe 收到分段晚到的结束符,命中 BA5A028F04")
                    true
                }
                else -> {
                    Log.w("SocketFileTransfer", "[结束符核查] probe 窗口收到 $n 字节但非结束符(BA5A028F04)")
                    false
                }
            }
        } catch (_: SocketTimeoutException) {
            Log.w("SocketFileTransfer", "[结束符核查] probe 2s 窗口超时无字节(结束符多与数据同段、已由收满段尾字节判定)")
            false
        } catch (e: Exception) {
            Log.w("SocketFileTransfer", "[固件诊断]--探测结束符异常: exception=${e.javaClass.simpleName}")
            false
        } finally {
            runCatching { s.soTimeout = prevTimeout }
        }
    }

    /**
     * Keeps the socket open. The cancelled job is kept in retiringWriter so the next start can
     * join it.
     */
    fun stopTransfer() {
        Log.d("SocketFileTransfer", "停止当前文件传输（保持Socket连接）")

        transferGeneration.incrementAndGet()

        isTransferring.set(false)
        transferJob?.let { retiringWriter = it }
        transferJob?.cancel()
        transferJob = null

        runCatching { fileOutputStream?.close() }.onFailure { Log.e("SocketFileTransfer", "关闭文件输出流失败: exception=${it.javaClass.simpleName}") }
        fileOutputStream = null

        _transferState.value = TransferState.IDLE
        _progress.value = 0f
        _currentFile.value = null

        Log.d("SocketFileTransfer", "当前文件传输已停止，Socket保持连接")
    }

    /**
     * Works only after a completed file. It waits up to 3 s for the reader job, and a missing job
     * counts as finished. It rechecks completion afterwards, since a stop could have reset the
     * state during the wait.
     */
    suspend fun awaitCompletedFileWriter(): Boolean {
        if (endMarkerReceived != true || _transferState.value != TransferState.COMPLETED) return false
        val job = transferJob ?: retiringWriter
        val returned = withTimeoutOrNull(3_000L) {
            job?.join()
            true
        } ?: false
        return returned &&
            endMarkerReceived == true &&
            _transferState.value == TransferState.COMPLETED &&
            !isTransferring.get()
    }

    /**
     * Keeps the socket for the next file and marks it so the next reader strips a repeated marker.
     * The reader already closed its stream, so the field is only nulled.
     */
    suspend fun retireCompletedFileReader(): Boolean {
        if (!awaitCompletedFileWriter()) return false
        transferGeneration.incrementAndGet()
        transferJob = null
        retiringWriter = null
        fileOutputStream = null
        isTransferring.set(false)
        _transferState.value = TransferState.IDLE
        _progress.value = 0f
        _currentFile.value = null
        endMarkerReceived = null
        connectionCarriedCompletedFile = true
        return true
    }

    /**
     * Like retireCompletedFileReader, but it closes the connection instead of keeping it.
     */
    suspend fun retireCompletedFileConnection(): Boolean {
        if (!awaitCompletedFileWriter()) return false
        return stopTransferAllAndAwaitWriter()
    }

    /**
     * Clears retiringWriter only if no other stop replaced it during the 3 s wait.
     */
    suspend fun stopTransferAllAndAwaitWriter(): Boolean {
        val stopped = stopTransferAll()
        val writer = retiringWriter
        val writerStopped = withTimeoutOrNull(3_000L) { writer?.join(); true } ?: false
        if (writerStopped && retiringWriter === writer) retiringWriter = null
        return stopped && writerStopped
    }

    /**
     * Closes the socket as well. The file stream field is kept if closing it failed. Returns true
     * only if both the file and the socket closed.
     */
    fun stopTransferAll(): Boolean {
        Log.d("SocketFileTransfer", "停止所有文件传输")

        transferGeneration.incrementAndGet()

        isTransferring.set(false)
        transferJob?.let { retiringWriter = it }
        transferJob?.cancel()
        transferJob = null
        val closed = runCatching { fileOutputStream?.close() }.isSuccess
        val ok = disconnectSocket()
        if (closed) fileOutputStream = null
        isTransferring.set(false)
        _transferState.value = TransferState.IDLE
        _progress.value = 0f
        _currentFile.value = null
        return closed && ok
    }

    /**
     * Ends the request and closes the file, but leaves the socket and the reader job alone. A
     * running reader sees the new ticket and exits quietly.
     */
    fun cleanup() {
        transferGeneration.incrementAndGet()
        runCatching { fileOutputStream?.close() }.onFailure {
            Log.e("SocketFileTransfer", "清理资源失败: exception=${it.javaClass.simpleName}")
        }
        fileOutputStream = null
        isTransferring.set(false)
        _transferState.value = TransferState.IDLE
        _progress.value = 0f
        _currentFile.value = null
    }

    /**
     * CONNECTING is set when a start begins, CONNECTED after the socket is ready, and TRANSFERRING
     * inside the reader.
     */
    enum class TransferState {
        IDLE,
        CONNECTING,
        CONNECTED,
        TRANSFERRING,
        COMPLETED,
        ERROR,
        DISCONNECTED
    }

}
