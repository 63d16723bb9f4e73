package com.bravavio.aiows.android.box.filesync

import kotlin.math.exp
import kotlin.math.max

/**
 * 路径 B 批量传输 ETA 估算器（纯逻辑,无 Android 依赖,可单测）。
 *
 * 剩余量是「字节」,但用户要看「大约还要几秒」,中间必须把 字节 换成 秒——这要一个吞吐。
 * 这个类从进度样本估出吞吐,且**把「算」和「显示」解耦**——见下面的双层设计。
 *
 * ### 双层：测量层 vs 显示层
 *
 *  - 测量层（[updateRate]）：用单片级的进度样本算吞吐 R,对 R 做 EMA（τ≈6s）。瞬时速率相对 EMA
 *    超出 [CHANNEL_SHIFT_FACTOR]× 或不足其倒数时,直接改用瞬时值并清掉显示 ETA。**绝不**对整数显示量做 EMA。
 *  - 显示层（[smooth]）：对「剩余=T/R 向下取整」的**整数**做一道显示阻尼——剩余至多每真秒 −1、
 *    不涨、突涨>1.6×才放开。
 *
 * 线程：[rateBytesPerSec]、[rateReady]、[shownEtaSec] 为 @Volatile,保证读到的是最新值。
 */
internal class BatchTransferEtaEstimator {

    /**
     * UNKNOWN is -1, which the mismatch branch of updateRate also writes directly into
     * shownEtaSec.
     */
    companion object {
        /** "未知" 哨兵（估不出）。 */
        const val UNKNOWN = -1

        /** 无任何实测时的默认换算（字节/音频秒）= 4000。 */
        const val DEFAULT_BYTES_PER_AUDIO_SEC = 64_000.0 / 16.0

        /** 吞吐 EMA 的时间常数（ms）。 */
        private const val RATE_TAU_MS = 6_000.0

        /** 单片吞吐锚窗下限（ms）：间隔太短尖峰大,不更新锚（攒窗口）。 */
        private const val MIN_SAMPLE_INTERVAL_MS = 700L

        /** 显示层阻尼：新估值 >1.6× 当前显示值,放开不钳。 */
        private const val ETA_REBOUND_FACTOR = 1.6

        /** 吞吐突变倍率：瞬时速率相对 EMA 超过 8× 或不足 1/8 → 直接改用瞬时值并清显示 ETA。 */
        private const val CHANNEL_SHIFT_FACTOR = 8.0
    }

    /** 本批每个文件的音频秒。由 [startBatch] 入参给定。 */
    private var durations = IntArray(0)

    /** 本批每个文件的字节数(后端文件目录)。有值时作单文件大小,后端没给的文件回退到 durations×bytesPerAudioSec。由 [startBatch] 入参给定。 */
    private var catalogSizes: List<Long> = emptyList()

    /** 估算吞吐（字节/秒）,R 的 EMA 平滑值。仅在 [rateReady] 后有效。 */
    @Volatile private var rateBytesPerSec = 0.0
    /**
     * Stays false until one anchor window has measured positive progress; only startBatch clears
     * it again.
     */
    @Volatile private var rateReady = false

    /** 当前单片吞吐锚窗：锚定文件号 + 该文件已传字节 + 采样时刻。 */
    private var anchorFileIndex = -1
    private var anchorBytes = 0L
    /**
     * A value of 0 means no anchor yet, so the next sample only re-anchors and does not count as a
     * measured window.
     */
    private var anchorAtMs = 0L

    /** 字节/音频秒换算系数,由 [onFileCompleted] 用实测字节校准。 */
    private var bytesPerAudioSec = DEFAULT_BYTES_PER_AUDIO_SEC

    /**
     * Holds the damped integer that smooth and holdOrUnknown count down from, together with
     * shownAtMs.
     */
    @Volatile private var shownEtaSec = UNKNOWN
    private var shownAtMs = 0L

    /**
     * 开批：只重置,不做任何重放。已完成文件的修正由执行期每完成一个文件回调
     * [onFileCompleted] 逐个喂入。
     *
     * @param fileDurationsSec 本批文件的音频秒。
     * @param fileSizesBytes 本批文件的字节数(后端文件目录); 缺失(空表)的文件回退 durations×bytesPerAudioSec。
     */
    fun startBatch(fileDurationsSec: List<Int>, fileSizesBytes: List<Long> = emptyList()) {
        // Copying into an IntArray keeps later changes to the caller's list from affecting the
        // running batch.
        durations = fileDurationsSec.toIntArray()
        catalogSizes = fileSizesBytes
        rateBytesPerSec = 0.0
        rateReady = false
        anchorFileIndex = -1
        anchorBytes = 0L
        anchorAtMs = 0L
        shownEtaSec = UNKNOWN
        shownAtMs = 0L
    }

    /** 刷新后端权威目录时更新时长/大小。不重放、不调用 [startBatch]，避免打断锚窗。 */
    internal fun updateFileDurations(fileDurationsSec: List<Int>, fileSizesBytes: List<Long> = emptyList()) {
        // Anchor, rate and shown ETA are left untouched, so a catalog refresh mid-batch does not
        // restart measurement.
        durations = fileDurationsSec.toIntArray()
        catalogSizes = fileSizesBytes
    }

    /** 批次清理时重置；沿用单入参,不强制调用方传目录。 */
    fun reset() = startBatch(emptyList())

    /**
     * 某文件完成，用其**实测**字节数修正 bytesPerAudioSec。
     */
    fun onFileCompleted(fileIndex: Int, actualBytes: Long) {
        // An index outside durations, or a zero or negative duration or byte count, is ignored and
        // leaves the factor unchanged.
        val sec = durations.getOrNull(fileIndex) ?: return
        if (sec <= 0 || actualBytes <= 0) return
        calibratedBytes += actualBytes
        calibratedDurationSec += sec
        // This is a cumulative ratio, not a last-file ratio: files of 100 s/500000 B and 50
        // s/100000 B give 600000/150 = 4000 B per audio second.
        if (calibratedDurationSec > 0) bytesPerAudioSec = calibratedBytes.toDouble() / calibratedDurationSec
    }

    /** 已完成文件实测累计,算 bytesPerAudioSec 用([startBatch] 不重置)。 */
    private var calibratedDurationSec = 0L
    /**
     * startBatch and reset never clear these totals, so calibration carries over into the next
     * batch.
     */
    private var calibratedBytes = 0L

    /**
     * 喂一个回报样本。
     * 内部：更新吞吐 → 算剩余字节 / 吞吐 → 过显示阻尼入显示。
     *
     * @param fileIndex 当前文件序号。
     * @param fileBytesDone 当前文件已传字节。
     * @param authoritativeFileTotalBytes 当前文件总字节；≤0 时回退目录大小或 durations×bytesPerAudioSec。
     * @param nowMs 采样时刻 → 测量层锚窗时间限定 + 显示阻尼。
     * @return 本样本后的显示 ETA 秒（可能是 [UNKNOWN]）。
     */
    fun onSample(fileIndex: Int, fileBytesDone: Long, authoritativeFileTotalBytes: Long, nowMs: Long): Int {
        updateRate(fileIndex, fileBytesDone, nowMs)
        if (!rateReady || rateBytesPerSec <= 0.0) return holdOrUnknown(nowMs)
        val remainingBytes = remainingBytes(fileIndex, fileBytesDone, authoritativeFileTotalBytes)
        // Rounds down but never below 1; 12000 B left at 5000 B/s gives 2.4, shown as 2.
        var sec = max(1.0, remainingBytes / rateBytesPerSec).toInt()
        return smooth(sec, nowMs)
    }

    /**
     * 当前平滑吞吐（字节/秒）。没就绪返回 −1。
     */
    fun smoothedBytesPerSec(): Long = if (rateReady && rateBytesPerSec > 0) rateBytesPerSec.toLong() else -1L

    /** 当前显示 ETA 整数（尚无 → [UNKNOWN]）。 */
    fun lastEtaSeconds(): Int = shownEtaSec

    // region 测量层：吞吐

    /**
     * 单片级采样 → 更新吞吐（R）。只喂 R,绝不喂整数显示量。
     *  - 文件切换 / 已传字节回退 / 尚无锚：重锚,不更新 R。
     *  - 样本间隔 < [MIN_SAMPLE_INTERVAL_MS]（ms）：攒窗口,不更新锚。
     *  - 推进进度：算 Δ/Δt；首个值直接作 R；偏离超 [CHANNEL_SHIFT_FACTOR]× 直接替换；
     *    否则用连续指数权重 α=1−exp(−dt/τ) 并入 EMA（dt 不匀也按比例）。
     */
    private fun updateRate(fileIndex: Int, fileTotal: Long, nowMs: Long) {
        val sameFile = anchorFileIndex == fileIndex
        // A new file, bytes going backwards, or no anchor yet all re-anchor without producing a
        // rate, so a restart is never read as negative throughput.
        if (!sameFile || fileTotal < anchorBytes || anchorAtMs == 0L) {
            anchorFileIndex = fileIndex
            anchorBytes = fileTotal
            anchorAtMs = nowMs
            return
        }
        val dt = nowMs - anchorAtMs
        // The anchor is kept on purpose, so short gaps add up into one window of at least 700 ms.
        if (dt < MIN_SAMPLE_INTERVAL_MS) return
        val df = fileTotal - anchorBytes
        anchorBytes = fileTotal
        anchorAtMs = nowMs
        // When there is no progress the anchor still moves forward, so a stall is not later
        // averaged in as a burst.
        if (df <= 0) return
        val inst = df * 1000.0 / dt
        if (!rateReady) {
            rateBytesPerSec = inst
            rateReady = true
        } else if (inst > CHANNEL_SHIFT_FACTOR * rateBytesPerSec || CHANNEL_SHIFT_FACTOR * inst < rateBytesPerSec) {
            // 瞬时速率偏离 EMA 超过 8× → 直接赋值重追,并清显示 ETA。
            rateBytesPerSec = inst
            // Clearing the shown value lets the next smooth call display the new estimate
            // immediately instead of counting down from the old channel's value.
            shownEtaSec = -1
        } else {
            // α=1-exp(-dt/TAU)：长间隔按真实 dt 加权,单窗不主导。
            val alpha = 1.0 - exp(-dt / RATE_TAU_MS)
            // With dt = 6000 ms, alpha = 1 - e^-1 ≈ 0.63; with dt = 700 ms, alpha ≈ 0.11.
            rateBytesPerSec += alpha * (inst - rateBytesPerSec)
        }
    }

    /**
     * 剩余总字节：当前文件取调用方给的「本文件权威 total」,无效时回退目录大小,再不行用
     * durations×bytesPerAudioSec；后续文件同样优先目录大小,否则按 [durations]×[bytesPerAudioSec] 现算。
     */
    private fun remainingBytes(fileIndex: Int, fileDone: Long, authoritativeFileTotalBytes: Long): Double {
        val tf = if (authoritativeFileTotalBytes > 0) {
            authoritativeFileTotalBytes.toDouble()
        } else {
            // 调用方的权威 total 无效/为 0 → 兜底：目录大小,再不行用 durations×bytesPerAudioSec。
            (catalogSizes.getOrNull(fileIndex)?.takeIf { it >= 0 }?.toDouble()
                ?: ((durations.getOrNull(fileIndex) ?: 0) * bytesPerAudioSec))
        }
        // Clamped at 0 so bytes done beyond the stated total cannot reduce what later files add.
        var rem = max(0.0, tf - fileDone)
        for (i in (fileIndex + 1) until durations.size) {
            // 未开始文件现算；onFileCompleted 修正 bytesPerAudioSec 后,按时长换算的文件自动带更新系数。
            val fullBytes = catalogSizes.getOrNull(i)?.takeIf { it >= 0 }?.toDouble() ?: (durations[i] * bytesPerAudioSec)
            rem += fullBytes
        }
        return rem
    }

    // endregion

    // region 显示层：整数阻尼

    /**
     * 显示层整数阻尼:
     *  - 尚无显示值:直接显示新值。
     *  - 新值 >[ETA_REBOUND_FACTOR]× 当前显示值:放开,直接显示新值。
     *  - 否则:取新值与「按真秒递减后的显示值(最少 1)」的较小者,至多每真秒 −1、不涨。
     */
    private fun smooth(rawSec: Int, nowMs: Long): Int {
        val prev = shownEtaSec
        if (prev == UNKNOWN) {
            shownEtaSec = rawSec.toInt()
        } else {
            // After 3.5 s, a shown value of 10 may drop to at most 7, because whole seconds are
            // truncated; it never goes below 1.
            val downExpect = maxOf(1, prev - ((nowMs - shownAtMs) / 1000).toInt())
            // With prev = 10, a raw value of 17 is shown as-is; a raw value of 15 is capped, so
            // small increases never make the display rise.
            val capped = if (rawSec > prev * ETA_REBOUND_FACTOR) rawSec else minOf(rawSec, downExpect)
            shownEtaSec = capped
        }
        shownAtMs = nowMs
        return shownEtaSec
    }

    /** 吞吐不可用时:有旧显示按 1 秒/真秒单调递减(最少 1),无旧显示返回 UNKNOWN。 */
    private fun holdOrUnknown(nowMs: Long): Int {
        if (shownEtaSec == UNKNOWN) return UNKNOWN
        // Keeps counting down while no rate is available, so the display keeps moving during a
        // stall.
        val downExpect = maxOf(1, shownEtaSec - ((nowMs - shownAtMs) / 1000).toInt())
        shownEtaSec = downExpect
        shownAtMs = nowMs
        return shownEtaSec
    }

    // endregion
}
