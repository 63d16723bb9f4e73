/*
 * Tracks the send state of a firmware image split into numbered frames for a BLE transfer. Per
 * frame, frame builds the payload at nextFrame, and accepted advances nextFrame after a successful
 * submit. requestResend rewinds nextFrame to a device-requested index, within a budget of three
 * retries. finish drives the end phase, sending OVER and awaiting the reply. markOverSent is valid
 * only once nextFrame reaches frameCount, so a rewind must be followed by resending frames before
 * OVER.
 */
package com.bravavio.aiows.android.box.ota

import kotlinx.coroutines.delay

/**
 * MR20 OTA 序号包的纯传输状态。
 *
 * 帧序号从 0 起始，帧头为 16 位大端序号。重复 SEQ 只计入观测且不消耗重传预算；越界或尚未发送的序号视为无效。
 */
class Mr20OtaSequence(val fileSize: Int, mtu: Int) {
    /**
     * Each frame carries 244 payload bytes when mtu is 249 or more, and 242 otherwise, plus a
     * 2-byte sequence header.
     */
    val dataBytes = if (mtu >= 249) 244 else 242
    /**
     * Ceiling division in Long; for example, fileSize 500 with 244-byte frames gives (500+243)/244
     * = 3 frames.
     */
    val frameCount = ((fileSize.toLong() + dataBytes - 1) / dataBytes).toInt()
    var nextFrame = 0
        private set
    /**
     * High-water mark of nextFrame; resend indexes above it return INVALID.
     */
    private var furthestFrame = 0
    var submittedBytes = 0L
        private set
    var submittedFrames = 0
        private set
    var retries = 0
        private set
    // OVER 已提交；此后对重放起点的请求不再按重复请求丢弃。
    private var overSent = false
    var lastSubmitAt: Long? = null
        private set
    /**
     * Start of the last accepted resend, compared against later requests to detect duplicates.
     */
    private var replayStart: Int? = null
    var duplicateRequests = 0
        private set

    /** OTA 结束阶段的设备回复。 */
    sealed interface FinishReply {
        data object Accepted : FinishReply
        data object Rejected : FinishReply
        data object Disconnected : FinishReply
        data object Failed : FinishReply
        data class Resend(val index: Int) : FinishReply
    }

    enum class Resend { ACCEPTED, DUPLICATE, INVALID, EXHAUSTED }

    init {
        require(mtu >= 247)
        require(fileSize >= 244) { "SEQ 不支持小于244字节的测试文件" }
        // The 16-bit header holds sequence numbers 0..65535, which is at most 65536 frames.
        require(frameCount in 1..65536) { "SEQ 序号超过16位范围" }
    }

    fun requestResend(index: Int): Resend {
        val outOfRange = index !in 0 until frameCount
        val notSubmitted = index > furthestFrame
        if (outOfRange || notSubmitted) return Resend.INVALID
        // 对同一重放起点的重复请求幂等丢弃，不能把重传预算或传输状态二次回退。
        if (!overSent && replayStart == index) { duplicateRequests++; return Resend.DUPLICATE }
        // This budget check comes after the duplicate check, so duplicates never consume retries;
        // after three accepted rewinds, further valid requests return EXHAUSTED.
        if (retries >= 3) return Resend.EXHAUSTED
        retries++
        nextFrame = index
        replayStart = index
        // 新的重传需要重新发送 OVER。
        overSent = false
        return Resend.ACCEPTED
    }

    fun frame(firmware: ByteArray): ByteArray {
        require(firmware.size == fileSize && nextFrame in 0 until frameCount)
        val from = nextFrame * dataBytes
        // The last frame may be shorter; for example, fileSize 500 and frame 2 give from 488 and
        // size 12, so the frame is 14 bytes.
        val size = minOf(dataBytes, fileSize - from)
        return ByteArray(size + 2).also { frame ->
            frame[0] = (nextFrame ushr 8).toByte(); frame[1] = nextFrame.toByte()
            firmware.copyInto(frame, 2, from, from + size)
        }
    }

    /** 只接受已成功提交的帧。 */
    fun accepted(submittedAt: Long) {
        // Uses the same size formula as frame, so submittedBytes counts exactly the payload sent.
        submittedBytes += minOf(dataBytes, fileSize - nextFrame * dataBytes)
        submittedFrames++; nextFrame++
        furthestFrame = maxOf(furthestFrame, nextFrame)
        lastSubmitAt = submittedAt
    }

    /** 只能在全部帧 (frameCount) 提交后调用。 */
    fun markOverSent() {
        check(nextFrame == frameCount)
        overSent = true
    }

    /**
     * OVER 提交失败时在准入超时内重试，期间若有新数据帧提交则重新计时；
     * 数据准备失败或超时返回 Failed，设备拒绝重传请求时返回 Rejected。
     */
    suspend fun finish(
        prepareData: suspend () -> Boolean,
        sendOver: () -> Boolean,
        awaitReply: suspend () -> FinishReply,
        onResend: (Int) -> Boolean,
        awaitWriteRetry: suspend () -> Unit = { delay(20) },
        nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
        overWriteAdmissionTimeoutMs: Long = 2_000L,
    ): FinishReply {
        while (true) {
            if (!prepareData()) return FinishReply.Failed
            require(overWriteAdmissionTimeoutMs > 0)
            var startedAt = nowMs()
            var sent = false
            // The OVER write is retried every awaitWriteRetry until it succeeds or the admission
            // window expires.
            while (nowMs() - startedAt < overWriteAdmissionTimeoutMs) {
                if (sendOver()) { sent = true; break }
                awaitWriteRetry()
                val before = submittedFrames
                if (!prepareData()) return FinishReply.Failed
                // The window restarts whenever prepareData submitted more frames meanwhile.
                if (submittedFrames != before) startedAt = nowMs()
            }
            if (!sent) return FinishReply.Failed
            // Throws unless prepareData has submitted every frame.
            markOverSent()
            // Non-Resend replies are returned as they are. If onResend accepts, the outer loop
            // prepares data and sends OVER again.
            when (val reply = awaitReply()) {
                // 设备请求重传时回到数据阶段重新准备并再次发送 OVER。
                is FinishReply.Resend -> if (!onResend(reply.index)) return FinishReply.Rejected
                else -> return reply
            }
        }
    }
}
