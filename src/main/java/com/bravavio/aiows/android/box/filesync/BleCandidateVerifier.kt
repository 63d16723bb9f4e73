package com.bravavio.aiows.android.box.filesync

import java.io.ByteArrayOutputStream

/**
 * 回滚断点续传的 **BLE 候选重叠校验** —— 纯状态机:
 *
 * 重叠区来自**本地 BLE 段**,候选来自**MCU**;重叠区**逐字节比本地 BLE 段**,
 * 不一致判 mismatch(拒绝采信,走安全回退)。
 *
 * ## 状态机
 *  - VERIFYING: 收满重叠区前 **Hold**;收满时比对:
 *      match    → [Action.Matched] + 切割点后尾巴 → AWAIT_PROMOTION
 *      mismatch → FAILED + [Action.Mismatch]
 *      off 先到 → 不比对内容时直接 PASSED;否则 FAILED + [OffDisposition.Inconclusive]
 *  - AWAIT_PROMOTION: 等 promote 结果,期间 payload 在内存累积(上限 [MAX_PENDING_AFTER_MATCH_BYTES],超 → FAILED)。
 *      promote 成 → PASSED 并交出累积字节;失败 → FAILED。
 *  - PASSED: 直通 [Action.WriteAll]。
 *  - FAILED: 丢弃后续 payload。
 *
 * 状态读写都在 lock 内进行。
 */
class BleCandidateVerifier(
    private val localOverlap: ByteArray,
    /** 候选字节数,不得小于重叠区长度 */
    val candidateBytes: Long,
    /** 自检注入:收满重叠区后改动第 0 字节使比对出现分歧 */
    private val injectFault: Boolean = false,
    /** false 时不逐字节比对重叠区;重叠区收满前 off 到达则直接 PASSED。 */
    private val compareContent: Boolean = true,
) {
    enum class State { VERIFYING, AWAIT_PROMOTION, PASSED, FAILED }

    sealed class Action {
        /** 重叠区一致(或不比对):[tail] 为切割点后的字节,[expectedCandidate] 为候选字节数;随后进入 AWAIT_PROMOTION。 */
        class Matched(val tail: ByteArray, val expectedCandidate: Long) : Action()
        /** 重叠区第 [atIndex] 字节起不一致 → 已置 FAILED,拒绝采信 */
        class Mismatch(val atIndex: Int) : Action()
        /** PASSED 态数据:全量落地 */
        object WriteAll : Action()
        /** VERIFYING/AWAIT_PROMOTION 收集中:调用方不落盘;AWAIT_PROMOTION 时数据已在内存累积 */
        object Hold : Action()
        /** FAILED 态或缓冲超限:丢弃,[reason] 说明原因 */
        class Drop(val reason: String) : Action()
    }

    sealed class Promotion {
        /** promote 成功 → PASSED。[flush] 为等待期间累积的字节;[replayOff] = 当时 off 已到。 */
        class Promoted(val flush: ByteArray, val replayOff: Boolean) : Promotion()
        /** promote 失败 → FAILED */
        object Rejected : Promotion()
        /** 当时已不在 AWAIT_PROMOTION → 忽略,[state] 为当时状态 */
        class Ignored(val state: State) : Promotion()
    }

    sealed class OffDisposition {
        /** 已 PASSED,或不比对内容时 off 先到直接 PASSED */
        object PassThrough : OffDisposition()
        /** 已 FAILED */
        object Stale : OffDisposition()
        /** AWAIT_PROMOTION 中:记下 off,等 [onPromotionResult] */
        object Deferred : OffDisposition()
        /** 须比对内容但 off 早于重叠区收满 → 已置 FAILED;[received]/[needed] 为已收/所需重叠字节 */
        class Inconclusive(val received: Int, val needed: Int) : OffDisposition()
    }

    private val lock = Any()
    private val verifyBuf = ByteArray(localOverlap.size)
    private var filled = 0
    private var offSeen = false
    private var pending = ByteArrayOutputStream()
    private var consumed = 0L  // 本段已消费长度
    @Volatile private var currentState = State.VERIFYING
    @Volatile private var failure: String? = null

    init {
        require(localOverlap.isNotEmpty()) { "重叠比对基线不能为空" }
        require(candidateBytes >= localOverlap.size) { "候选 $candidateBytes 小于重叠区 ${localOverlap.size},无从比对" }
    }

    val state: State get() = currentState
    val failureReason: String? get() = failure
    val overlapBytes: Int get() = localOverlap.size
    /** off 已到且重叠区未收满(filled<overlap) */
    val endedBeforeOverlapCompleted: Boolean get() = synchronized(lock) { offSeen && filled < localOverlap.size }

    /** 本段已消费字节数(WriteAll/Matched 尾巴累积) */
    val consumedBytes: Long get() = synchronized(lock) { consumed }

    /** 喂一个 MCU payload(Hold→调用方不落盘;WriteAll→落盘;Matched/Mismatch→按上)。
     *  AWAIT_PROMOTION 中在内存累积,至多 [MAX_PENDING_AFTER_MATCH_BYTES]。 */
    fun onPayload(data: ByteArray): Action = synchronized(lock) {
        when (currentState) {
            State.PASSED -> { consumed += data.size; Action.WriteAll }
            State.FAILED -> Action.Drop("校验已失败,丢弃迟到 payload ${data.size}B")
            State.AWAIT_PROMOTION -> {
                // Checks the total before writing, so a single payload that would push the buffer
                // past the cap fails the verifier even if the buffer is currently empty; nothing
                // from that payload is kept.
                if (pending.size() + data.size > MAX_PENDING_AFTER_MATCH_BYTES) {
                    val msg = "等晋升期间缓冲超过 ${MAX_PENDING_AFTER_MATCH_BYTES}B,判失败走安全回退"
                    fail(msg)
                    Action.Drop(msg)
                } else {
                    pending.write(data)
                    consumed += data.size
                    Action.Hold
                }
            }
            State.VERIFYING -> collectOverlap(data)
        }
    }

    private fun collectOverlap(data: ByteArray): Action {
        val need = localOverlap.size - filled
        val take = minOf(need, data.size)
        // Only the bytes still needed for the overlap are copied; any excess in this payload
        // becomes the tail below.
        System.arraycopy(data, 0, verifyBuf, filled, take)
        filled += take
        if (filled < localOverlap.size) return Action.Hold
        // Applied after the buffer is full and before comparison, so the injected fault always
        // lands inside the compared region.
        if (injectFault && verifyBuf.isNotEmpty()) verifyBuf[0] = verifyBuf[0].inc()
        if (compareContent && !OverlapResumePlanner.overlapMatches(localOverlap, verifyBuf)) {
            val idx = firstDiffIndex()
            fail("重叠区第 $idx 字节起不一致 —— 本地 BLE 段有洞/错位,拒绝采信")
            return Action.Mismatch(idx)
        }
        // Example: overlap 10, filled 7, payload 5 gives take 3, so the tail is the last 2 bytes.
        val tail = if (take < data.size) data.copyOfRange(take, data.size) else ByteArray(0)
        currentState = State.AWAIT_PROMOTION
        // Reset rather than incremented: consumed counts the whole overlap plus the tail, e.g. 10
        // + 2 = 12.
        consumed = localOverlap.size.toLong() + tail.size
        return Action.Matched(tail, candidateBytes)
    }

    private fun firstDiffIndex(): Int {
        for (i in localOverlap.indices) if (localOverlap[i] != verifyBuf[i]) return i
        // Only reached if the arrays are equal, which the mismatch branch does not expect.
        return -1
    }

    /** MCU&OFF 到来,返回 off 的处置。 */
    fun onUploadOver(): OffDisposition = synchronized(lock) {
        when (currentState) {
            State.PASSED -> OffDisposition.PassThrough
            State.FAILED -> OffDisposition.Stale
            // 重叠区已一致:记下 off,等 promote 结果
            State.AWAIT_PROMOTION -> { offSeen = true; OffDisposition.Deferred }
            State.VERIFYING -> {
                offSeen = true
                // Without content comparison a short overlap is accepted; consumed then reflects
                // only the bytes actually received.
                if (!compareContent) {
                    currentState = State.PASSED
                    consumed = filled.toLong()
                    OffDisposition.PassThrough
                } else {
                    val msg = "MCU&OFF 早于重叠区收满($filled/${localOverlap.size}B),判无法定论、从可信前缀重传"
                    fail(msg)
                    OffDisposition.Inconclusive(filled, localOverlap.size)
                }
            }
        }
    }

    /** 不比对内容且 off 早于重叠区收满而 PASSED 时,返回已收的重叠区字节;否则 null。 */
    fun incompleteOverlapEnd(): ByteArray? = synchronized(lock) {
        if (!compareContent && offSeen && currentState == State.PASSED && filled < localOverlap.size) {
            verifyBuf.copyOf(filled)
        } else {
            null
        }
    }

    /**
     * promote 结果回灌(仅 AWAIT_PROMOTION 时裁决):
     *  - [promoted]=true → **PASSED**,交出等待期间累积的字节及 off 是否已到。
     *  - [promoted]=false → **FAILED**,走与 mismatch 同一安全回退。
     *
     * @return 不在 AWAIT_PROMOTION 时为 [Promotion.Ignored]。 */
    fun onPromotionResult(promoted: Boolean): Promotion = synchronized(lock) {
        // A late promote result after failure or abandon must not revive the verifier, so only
        // AWAIT_PROMOTION is decided here.
        if (currentState != State.AWAIT_PROMOTION) return@synchronized Promotion.Ignored(currentState)
        if (!promoted) {
            fail("promoteCandidate CAS 失败(候选已被别的路径改过),走与 mismatch 同一安全回退")
            Promotion.Rejected
        } else {
            currentState = State.PASSED
            // Bytes held during the wait are handed over once; a new stream is installed so they
            // are not flushed twice.
            val flush = pending.toByteArray()
            pending = ByteArrayOutputStream()
            // offSeen tells the caller that off arrived during the wait and still has to be
            // handled after the flush.
            Promotion.Promoted(flush, offSeen)
        }
    }

    /** 调用方主动放弃校验:VERIFYING/AWAIT_PROMOTION 时置 FAILED,其他状态只清空缓冲。返回是否置为失败。 */
    fun abandon(reason: String): Boolean = synchronized(lock) {
        val applicable = currentState == State.VERIFYING || currentState == State.AWAIT_PROMOTION
        // In PASSED or FAILED the state is left unchanged; only the buffer is released.
        if (applicable) fail("放弃校验:$reason") else pending = ByteArrayOutputStream()
        applicable
    }

    /**
     * Every failure path also drops the pending bytes, so a failed verifier never hands back
     * buffered data.
     */
    private fun fail(reason: String) {
        currentState = State.FAILED
        failure = reason
        pending = ByteArrayOutputStream()
    }

    companion object {
        /** AWAIT_PROMOTION 期间内存累积上限,超 → 判失败走安全回退 */
        const val MAX_PENDING_AFTER_MATCH_BYTES = 2097152
    }

    fun snapshot(): String = synchronized(lock) {
        "state=$currentState overlap=$filled/${localOverlap.size} candidate=$candidateBytes consumed=$consumed pending=${pending.size()}B offSeen=$offSeen"
    }
}
