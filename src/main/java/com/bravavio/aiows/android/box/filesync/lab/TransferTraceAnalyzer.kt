/*
 * Turns a recorder snapshot into speed figures, per-file phase timings and a list of graded text
 * hints. analyze first replays the event list through fileRows to build one FileRow per file. It
 * then derives instant, average and peak speeds and the setup and network-wait durations, builds
 * an Analysis with no hints, and copies it with hints computed from that same Analysis. hints
 * reads totals, radio samples and events again through small helpers, each of which returns null
 * when there is too little data to judge. The object holds no state, so every call works only from
 * the snapshot passed in.
 */
package com.bravavio.aiows.android.box.filesync.lab

import java.util.Locale
import kotlin.math.sqrt

/**
 * 把一份 Snapshot 算成"能指导行动"的结论。
 *
 * 解析事件流得到结构化的文件列表（每个文件跑过哪个阶段、多久），再据此给出
 * 定位结论——全部基于事件打点。
 */
object TransferTraceAnalyzer {

    /**
     * Speed fields are bytes per second, because each one is derived as bytes * 1000 /
     * milliseconds.
     */
    data class Analysis(
        val wifiInstantBps: Long,
        val bleInstantBps: Long,
        val wifiAverageBodyBps: Long?,
        val peakWifiBps: Long,
        val peakBleBps: Long,
        /** 距上次收到 Wi-Fi 数据多久；只在 Wi-Fi 文件正文传输中才计算，否则为 0。 */
        val currentGapMs: Long,
        /** 从协商开始到 Wi-Fi TCP 连上的耗时，包含整个协商阶段。 */
        val setupMs: Long?,
        /** 其中"等手机连上设备热点"的耗时，单独拎出来看 Wi-Fi 网络申请慢不慢。 */
        val networkWaitMs: Long?,
        val files: List<FileRow>,
        val hints: List<Hint>,
    )

    /** 一个文件的分阶段耗时；任何一段为 null 表示该文件没走过（或没跑完）那一段。 */
    data class FileRow(
        val index: Int,
        /** 该文件的 Wi-Fi / BLE 走向；可能为 null。 */
        val route: String?,
        val name: String,
        val startAtMs: Long,
        val boundaryAtMs: Long?,
        val wSentAtMs: Long?,
        val firstByteAtMs: Long?,
        val bodyDoneAtMs: Long?,
        val committedAtMs: Long?,
        val bodyBytes: Long,
        val failed: Boolean,
    ) {
        /** 文件边界 → 发出 W 命令（没有 W 时到第一个数据字节）：准备开销。 */
        val overheadMs: Long? get() = diff(boundaryAtMs, wSentAtMs ?: firstByteAtMs)

        /** W 发出 → 第一个数据字节到：设备端"打开文件 / 准备"时间。 */
        val firstByteLatencyMs: Long? get() = diff(wSentAtMs, firstByteAtMs)

        /** 第一字节到最后一字节：数据传输。 */
        val bodyMs: Long? get() = diff(firstByteAtMs, bodyDoneAtMs)

        /** 声明传完到确认落盘：收尾 / 设备写盘 finalize。 */
        val tailMs: Long? get() = diff(bodyDoneAtMs, committedAtMs)

        /**
         * Starts at the boundary when known, otherwise at FILE_START, so it includes the
         * preparation overhead; it stays null until the file is committed.
         */
        val totalMs: Long?
            get() = diff(boundaryAtMs ?: startAtMs, committedAtMs)

        val bodySpeed: Long?
            get() {
                // Returns null for a zero duration or zero bytes, which also avoids dividing by
                // zero; e.g. 2,000,000 bytes over 500 ms gives 4,000,000 B/s.
                val ms = bodyMs?.takeIf { it > 0 && bodyBytes > 0 } ?: return null
                return bodyBytes * 1000 / ms
            }
    }

    enum class Level { GOOD, INFO, WARN, BAD }

    data class Hint(val level: Level, val text: String)

    /**
     * Produces the whole result in one pass; the file rows must exist before the Wi-Fi averages
     * are taken, and the Analysis must exist before hints can read it.
     */
    fun analyze(snapshot: TransferTraceRecorder.Snapshot): Analysis {
        val files = fileRows(snapshot)
        val wifiInstant = instant(snapshot.wifiBytes)
        val bleInstant = instant(snapshot.bleBytes)
        // 平均正文速度：分母只算正文数据真正在传的时间（首字到声明传完），
        // 不含文件间开销——那部分由结论里单独点出。
        val wifiBodyBytes = files.sumOf { if (it.route == "wifi" && it.bodyMs != null) it.bodyBytes else 0L }
        val wifiBodyMs = files.sumOf {
            val d = it.bodyMs ?: 0
            if (it.route == "wifi" && d > 0) d else 0L
        }
        /**
         * The in-flight file counts only when it is on Wi-Fi, has received its first byte and has
         * not finished its body; the code reads negative timestamps here as not yet set.
         */
        val current = snapshot.current?.takeIf { it.route == "wifi" && it.firstByteAtMs >= 0 && it.bodyDoneAtMs < 0 }
        /**
         * Adds the running body time of the in-flight file so the average moves while a file is
         * still transferring.
         */
        val totalWifiBodyMs = wifiBodyMs + (current?.let { snapshot.nowMs - it.firstByteAtMs } ?: 0)
        /**
         * E.g. 3,000,000 finished bytes over 1,500 ms plus 1,000,000 in-flight bytes over 500 ms
         * gives 4,000,000 * 1000 / 2,000 = 2,000,000 B/s; it is null when no Wi-Fi body time has
         * been measured.
         */
        val wifiAverage = when {
            totalWifiBodyMs <= 0 -> null
            else -> (wifiBodyBytes + (current?.wireBytes ?: 0)) * 1000 / totalWifiBodyMs
        }
        /**
         * Stays 0 unless a Wi-Fi body is in flight, so idle time between files or sessions never
         * counts as a gap.
         */
        val currentGap = if (current != null && snapshot.lastWifiDataAtMs >= 0) snapshot.nowMs - snapshot.lastWifiDataAtMs else 0L

        // 最近一次协商：起点 → TCP 连上。
        val negStart = snapshot.events.lastOrNull { it.tag == TransferTraceRecorder.Tag.NEGOTIATION_START }
        /**
         * Takes the first SOCKET_CONNECTED at or after the latest NEGOTIATION_START; it is null
         * when the socket has not connected since then.
         */
        val wifiSetup = negStart?.let { st ->
            snapshot.events.firstOrNull { it.tag == TransferTraceRecorder.Tag.SOCKET_CONNECTED && it.atMs >= st.atMs }?.atMs?.minus(st.atMs)
        }
        // 最近一次"等 Wi-Fi 网络"：申请 → 系统回调可用。
        val netReq = snapshot.events.lastOrNull { it.tag == TransferTraceRecorder.Tag.NETWORK_REQUESTED }
        val netAvail = netReq?.let { req ->
            snapshot.events.firstOrNull { it.tag == TransferTraceRecorder.Tag.NETWORK_AVAILABLE && it.atMs >= req.atMs }?.atMs?.minus(req.atMs)
        }

        val base = Analysis(
            wifiInstantBps = wifiInstant,
            bleInstantBps = bleInstant,
            wifiAverageBodyBps = wifiAverage,
            peakWifiBps = maxOf(snapshot.totals.peakWifiSecondBytes, wifiInstant),
            peakBleBps = maxOf(snapshot.totals.peakBleSecondBytes, bleInstant),
            currentGapMs = currentGap,
            setupMs = wifiSetup,
            networkWaitMs = netAvail,
            files = files,
            hints = emptyList(),
        )
        /**
         * Hints are computed from the finished base, so they see the same numbers that are
         * returned.
         */
        return base.copy(hints = hints(snapshot, base, totalWifiBodyMs))
    }

    /** 最近 1 秒速度（近 10 个采样桶求和）。 */
    fun instant(buckets: IntArray): Long {
        // Needs at least two buckets, because the last bucket is always left out.
        if (buckets.size < 2) return 0
        // 只看已经封口的过去秒，不把正在长出来的当前桶算进去。
        val first = maxOf(0, buckets.size - 1 - 10)
        val last = buckets.size - 1
        val bytes = (first until last).sumOf { buckets[it].toLong() }
        val spanMs = (last - first) * 100L
        return if (spanMs <= 0) 0 else bytes * 1000 / spanMs
    }

    /** 把线性事件流按 [TransferTraceRecorder.Tag.FILE_START] 切成逐文件的时间线。 */
    fun fileRows(snapshot: TransferTraceRecorder.Snapshot): List<FileRow> {
        val rows = ArrayList<FileRow>()
        var current: FileRow? = null
        // 下一文件的边界 / 发 W：可能出现在对应的 FILE_START 之前，先暂存，挂到下一文件开始。
        var pendingBoundary: Long? = null
        var pendingWSent: Long? = null
        for (event in snapshot.events) {
            when (event.tag) {
                TransferTraceRecorder.Tag.NEGOTIATION_START -> {
                    // 只在"当前文件已提交 / 已失败（或还没有文件）"时认领为下一文件的边界，
                    // 避免进行中的文件里反复出现的协商覆盖掉边界。
                    if (current == null || current.committedAtMs != null || current.failed) {
                        pendingBoundary = event.atMs
                    }
                }
                TransferTraceRecorder.Tag.W_SENT -> {
                    // 当前文件还没进数据阶段，才挂到当前；否则属于下一个文件，暂存。
                    if (current != null && current.wSentAtMs == null && current.firstByteAtMs == null
                        && current.committedAtMs == null
                    ) {
                        current = current.copy(wSentAtMs = event.atMs)
                    } else {
                        pendingWSent = event.atMs
                    }
                }
                TransferTraceRecorder.Tag.FILE_START -> {
                    // A row is only stored when the next FILE_START arrives; the final, possibly
                    // unfinished, row is added after the loop.
                    if (current != null) rows.add(current)
                    // 本文件的边界：优先用暂存的，否则继承上一文件的 COMMITTED。
                    val boundary = pendingBoundary ?: current?.committedAtMs
                    // 早于边界的 W 不属于本文件。
                    val wSent = pendingWSent?.takeIf { boundary == null || it >= boundary }
                    current = FileRow(
                        index = event.value.toInt(),
                        route = event.route,
                        name = event.detail.substringAfter("] ", "").substringBefore("（").trim(),
                        startAtMs = event.atMs,
                        boundaryAtMs = boundary,
                        wSentAtMs = wSent,
                        firstByteAtMs = null,
                        bodyDoneAtMs = null,
                        committedAtMs = null,
                        bodyBytes = 0,
                        failed = false,
                    )
                    pendingBoundary = null
                    pendingWSent = null
                }
                // Only the first FIRST_BYTE of a file is kept; later ones are ignored.
                TransferTraceRecorder.Tag.FIRST_BYTE -> current?.takeIf { it.firstByteAtMs == null }?.let {
                    current = it.copy(firstByteAtMs = event.atMs)
                }
                // event.value carries the body byte count; a repeated BODY_DONE overwrites the
                // earlier time and count.
                TransferTraceRecorder.Tag.BODY_DONE -> current = current?.copy(bodyDoneAtMs = event.atMs, bodyBytes = event.value)
                TransferTraceRecorder.Tag.BODY_ABORTED -> current = current?.copy(bodyDoneAtMs = event.atMs, bodyBytes = event.value, failed = true)
                TransferTraceRecorder.Tag.COMMITTED -> {
                    current = current?.copy(committedAtMs = event.atMs)
                    // The commit time becomes the default boundary of the next file.
                    pendingBoundary = event.atMs
                }
                // Failure events after a commit are ignored, so a committed file is never marked
                // failed.
                TransferTraceRecorder.Tag.FAILURE, TransferTraceRecorder.Tag.NETWORK_LOST ->
                    current?.takeIf { it.committedAtMs == null }?.let { current = it.copy(failed = true) }
                else -> Unit
            }
        }
        current?.let { rows.add(it) }
        return rows
    }

    /**
     * wifiBodyMs is the total that includes the in-flight body. Hints are appended in a fixed
     * order: stall gap, data totals, speed comparison, setup, per-file overhead, stalls, radio,
     * read shape, disk writes and variation.
     */
    private fun hints(snapshot: TransferTraceRecorder.Snapshot, base: Analysis, wifiBodyMs: Long): List<Hint> {
        val out = ArrayList<Hint>()
        val totals = snapshot.totals

        // 会话在跑却卡住了：当前 1s/峰值不会反映停下来这件事。
        if (base.currentGapMs >= 1_000) {
            out.add(Hint(Level.BAD, "已 ${TransferTraceRecorder.formatMs(base.currentGapMs)} 没收到 Wi-Fi 数据：设备暂停发送或无线链路卡住，看下方信号曲线是否同时下跌"))
        }

        // The stall-gap hint added above can still come before this early return.
        if (totals.wifiBytes == 0L && totals.bleBytes == 0L) {
            out.add(Hint(Level.INFO, "还没有传输数据。点「开始传输」或回到导入页发起导入，这里会实时记录全过程"))
            return out
        }

        val wifiAvg = base.wifiAverageBodyBps
        if (wifiAvg != null) {
            out.add(
                Hint(
                    Level.INFO,
                    "Wi-Fi 正文平均 ${TransferTraceRecorder.formatSpeed(wifiAvg)}，1 秒峰值 ${TransferTraceRecorder.formatSpeed(base.peakWifiBps)}，累计 ${TransferTraceRecorder.formatBytes(totals.wifiBytes)}",
                ),
            )
        }

        val bleAvg = bleAverage(snapshot)
        if (wifiAvg != null && bleAvg != null && bleAvg > 0) {
            // bleAvg > 0 is checked just above, so the ratio is finite; e.g. 2,000,000 over
            // 200,000 prints 10.0.
            val ratio = wifiAvg.toDouble() / bleAvg
            out.add(Hint(Level.GOOD, "Wi-Fi 正文速度约为蓝牙（%s）的 %.1f 倍".format(Locale.US, TransferTraceRecorder.formatSpeed(bleAvg), ratio)))
        } else if (wifiAvg == null && bleAvg != null) {
            out.add(Hint(Level.INFO, "当前走蓝牙，平均 ${TransferTraceRecorder.formatSpeed(bleAvg)}；点「开始传输」可切到 Wi-Fi 对比"))
        }

        base.setupMs?.let { setup ->
            val netWait = base.networkWaitMs
            // Setup longer than 8 s is graded WARN and gets the extra advice text.
            val level = if (setup > 8_000) Level.WARN else Level.INFO
            val detail = netWait?.let { "，其中等手机连上设备热点 ${TransferTraceRecorder.formatMs(it)}" } ?: ""
            val tail = if (setup > 8_000) "：建链偏慢，短录音用 Wi-Fi 可能不如蓝牙划算" else ""
            out.add(Hint(level, "Wi-Fi 建链 ${TransferTraceRecorder.formatMs(setup)}（从查询设备 Wi-Fi 到 TCP 连上）$detail$tail"))
        }

        // 文件与文件之间的固定开销：每文件准备 + 首包等待 + 收尾。
        val wifiFiles = base.files.filter { it.route == "wifi" && it.committedAtMs != null }
        if (wifiFiles.isNotEmpty()) {
            val overheadSum = wifiFiles.sumOf { (it.overheadMs ?: 0L) + (it.firstByteLatencyMs ?: 0L) + (it.tailMs ?: 0L) }
            val totalSum = wifiFiles.sumOf { it.totalMs ?: 0L }
            if (totalSum > 0) {
                // Integer percent: 3,000 ms of overhead out of 9,000 ms gives 33, which is at
                // least 30 and so is graded WARN.
                val share = 100 * overheadSum / totalSum
                val level = if (share >= 30) Level.WARN else Level.INFO
                val cause = if (share >= 30) "：文件小、数量多时速度主要被这部分拖慢，而不是无线带宽" else ""
                out.add(
                    Hint(
                        level,
                        "${wifiFiles.size} 个文件的固定开销（准备 + 首包等待 + 收尾）合计 ${TransferTraceRecorder.formatMs(overheadSum)}，占总耗时 $share%$cause",
                    ),
                )
            }
            // W 发出 → 第一个数据字节：设备端准备文件的耗时。
            val firstByteLats = wifiFiles.mapNotNull { it.firstByteLatencyMs }
            if (firstByteLats.isNotEmpty()) {
                // The mean is truncated to whole milliseconds before it is compared with 500.
                val avgLat = firstByteLats.average().toLong()
                if (avgLat >= 500) {
                    out.add(
                        Hint(
                            Level.WARN,
                            "设备收到 W 命令后平均 ${TransferTraceRecorder.formatMs(avgLat)} 才开始发数据，最长 ${TransferTraceRecorder.formatMs(firstByteLats.max())}：设备端打开文件 / 准备偏慢",
                        ),
                    )
                }
            }
        }

        if (totals.stallCount > 0) {
            // E.g. 500 ms stalled out of 4,000 ms of body time gives 12%, which is BAD. With no
            // body time the percentage is 0, so the hint is WARN.
            val pct = if (wifiBodyMs > 0) totals.stallTotalMs * 100 / wifiBodyMs else 0
            val level = if (pct >= 10) Level.BAD else Level.WARN
            val impact = if (pct >= 10) "：曲线上的深坑主要来自这里" else ""
            out.add(
                Hint(
                    level,
                    "正文传输中停顿 ${totals.stallCount} 次（≥300ms），累计 ${TransferTraceRecorder.formatMs(totals.stallTotalMs)}（占正文 $pct%），最长 ${TransferTraceRecorder.formatMs(totals.stallMaxMs)}$impact",
                ),
            )
            stallSignal(snapshot)?.let { out.add(it) }
        } else if (wifiBodyMs > 2_000) {
            out.add(Hint(Level.GOOD, "正文传输中没有 ≥300ms 的停顿，数据流连续"))
        }

        // 无线链路：最近一次采样到的信号 / 链路速率 / 频段。
        val signal = snapshot.radios.lastOrNull { it.rssiDbm != null }
        if (signal != null) {
            // The sample was picked because its RSSI is non-null, so the fallback is never used.
            val rssi = signal.rssiDbm ?: 0
            // E.g. -72 dBm fails -70 but passes -80, so it is graded WARN with the label "偏弱".
            val level = when {
                rssi >= -55 -> Level.GOOD
                rssi >= -70 -> Level.INFO
                rssi >= -80 -> Level.WARN
                else -> Level.BAD
            }
            val label = when (level) {
                Level.GOOD -> "强"
                Level.INFO -> "中"
                Level.WARN -> "偏弱"
                Level.BAD -> "很弱"
            }
            val band = TransferTraceRecorder.band(signal.freqMHz)
            // Frequencies from 1 to 2999 MHz get the 2.4 GHz interference tip.
            val tip = if (signal.freqMHz in 1..2999) "：2.4GHz 易受蓝牙与其它 Wi-Fi 干扰" else ""
            out.add(Hint(level, "信号 ${rssi}dBm（$label），$band，链路 ${signal.linkMbps ?: "?"} Mbps（收 ${signal.rxMbps ?: "?"} / 发 ${signal.txMbps ?: "?"}）$tip"))
            // 本次会话采样到的最差信号。
            val worst = snapshot.radios.mapNotNull { it.rssiDbm }.minOrNull()
            // Warns only when the worst sample is at least 10 dB below the current one.
            if (worst != null && worst <= rssi - 10) {
                out.add(Hint(Level.WARN, "本次信号最差到过 ${worst}dBm，比当前低 ${rssi - worst}dB；速度下跌时先对照信号曲线"))
            }
            // A null perfHeld means unknown, and no warning is raised.
            if (signal.perfHeld == false) {
                out.add(Hint(Level.WARN, "没有持有高性能 Wi-Fi 锁，系统可能让 Wi-Fi 进入省电而降速（息屏 / 后台时更明显）"))
            }
        }

        // TCP 读取形态：满 8K 读与小包读的占比。
        readShape(totals)?.let { out.add(it) }

        // 本地写盘：判断慢在数据送达还是手机写盘。
        if (totals.appendCount > 0) {
            val avg = totals.appendTotalMs.toDouble() / totals.appendCount
            val level = if (totals.appendMaxMs >= 100) Level.WARN else Level.GOOD
            val verdict = if (totals.appendMaxMs >= 100) "：偶发写盘卡顿会让读取暂停、TCP 窗口收紧" else "：写盘不是瓶颈"
            out.add(Hint(level, "本地写盘平均 %.1fms，最长 %s$verdict".format(Locale.US, avg, TransferTraceRecorder.formatMs(totals.appendMaxMs))))
        }

        // 逐秒 Wi-Fi 速度的波动（变异系数）。
        variation(snapshot)?.let(out::add)
        return out
    }

    /** 停顿时的信号是否在跌：跌 = 信号问题（距离 / 遮挡 / 干扰）；稳 = 设备端或手机调度问题。 */
    private fun stallSignal(snapshot: TransferTraceRecorder.Snapshot): Hint? {
        // Looks at every STALL event and keeps the lowest RSSI seen near any of them.
        val stalls = snapshot.events.filter { it.tag == TransferTraceRecorder.Tag.STALL }
        if (stalls.isEmpty() || snapshot.radios.isEmpty()) return null
        val worsts = stalls.mapNotNull { stall ->
            // 停住多久 = value；取停住期 ±1.5s 内的采样最差值。
            val window = (stall.atMs - stall.value - 1_500)..(stall.atMs + 1_500)
            snapshot.radios.filter { it.atMs in window }.mapNotNull { it.rssiDbm }.minOrNull()
        }.minOrNull() ?: return null
        return if (worsts < -75) {
            Hint(Level.BAD, "停顿前后信号低到 ${worsts}dBm：停顿多半是无线链路问题（距离 / 遮挡 / 干扰）")
        } else {
            Hint(Level.INFO, "停顿前后信号仍有 ${worsts}dBm：不像信号问题，更可能是设备端读卡 / 发包节奏或手机调度")
        }
    }

    /**
     * TCP 读取形态判读：满 8K 读占比高 = 手机端读取 / 写盘跟不上；
     * 小于 2K 占比高 = 数据零碎到达，瓶颈在设备发送或无线链路。
     */
    private fun readShape(totals: TransferTraceRecorder.Totals): Hint? {
        // readHistogram is used as counts per read-size bucket. The last bucket is the full 8K
        // reads and the first three are the small reads named in the hint text.
        val reads = totals.readHistogram.sum()
        // At least 50 reads are needed before the percentages mean anything; this also rules out
        // dividing by zero.
        if (reads < 50) return null
        val fullPct = totals.readHistogram.last() * 100 / reads
        val smallPct = (totals.readHistogram[0] + totals.readHistogram[1] + totals.readHistogram[2]) * 100 / reads
        // The average is all Wi-Fi bytes divided by the read count.
        val avg = totals.wifiBytes / reads
        return when {
            fullPct >= 50 -> Hint(Level.WARN, "TCP 读取 $fullPct% 是 8K 满读（平均 ${TransferTraceRecorder.formatBytes(avg)}/次）：内核缓冲常有积压，手机端读取 / 写盘跟不上")
            smallPct >= 60 -> Hint(Level.INFO, "TCP 读取 $smallPct% 小于 2K（平均 ${TransferTraceRecorder.formatBytes(avg)}/次）：数据是零碎到达的，手机在等数据，瓶颈在设备发送或无线链路")
            else -> Hint(Level.INFO, "TCP 单次读取平均 ${TransferTraceRecorder.formatBytes(avg)}，满读 $fullPct% / 小包 $smallPct%：收发节奏基本匹配")
        }
    }

    /** 每 10 桶（1s）为一段的速度变异系数：≥0.5 算波动大。首尾零速段裁掉，只看真正在传的区间。 */
    private fun variation(snapshot: TransferTraceRecorder.Snapshot): Hint? {
        // Builds 1 s windows from ten buckets each, ending at 10, 20 and so on up to size - 1.
        // With 35 buckets the windows are buckets 0..9, 10..19 and 20..29, and the rest is
        // dropped.
        val windows = (10..snapshot.wifiBytes.size - 1 step 10).map { end ->
            (end - 10 until end).sumOf { snapshot.wifiBytes[it].toLong() }
        }
        val first = windows.indexOfFirst { it > 0 }
        val last = windows.indexOfLast { it > 0 }
        // Needs at least five seconds from the first non-zero window to the last; zero windows
        // between them are kept.
        if (first < 0 || last - first + 1 < 5) return null
        val active = windows.subList(first, last + 1)
        val mean = active.average()
        val variance = active.sumOf { (it - mean) * (it - mean) } / active.size
        // The coefficient of variation is the standard deviation over the mean. The mean is
        // positive because the range starts on a non-zero window.
        val cv = sqrt(variance) / mean
        return when {
            cv >= 0.5 -> Hint(
                Level.WARN,
                "近 %d 秒 Wi-Fi 速度波动大（变异系数 %.2f）：对照曲线上的标记看是停顿、换文件还是信号变化".format(Locale.US, active.size, cv),
            )
            else -> Hint(Level.GOOD, "近 %d 秒 Wi-Fi 速度平稳（变异系数 %.2f）".format(Locale.US, active.size, cv))
        }
    }

    private fun bleAverage(snapshot: TransferTraceRecorder.Snapshot): Long? {
        // Averages only over buckets with data, 100 ms each, so idle time does not lower the BLE
        // speed.
        val active = snapshot.bleBytes.count { it > 0 }
        if (active < 10) return null
        val total = snapshot.bleBytes.sumOf { it.toLong() }
        // E.g. 20 active buckets holding 40,000 bytes give 40,000 * 1000 / 2,000 = 20,000 B/s.
        return total * 1000 / (active * 100L)
    }

    /**
     * Returns null when either end is missing or the end comes before the start.
     */
    private fun diff(from: Long?, to: Long?): Long? =
        if (from != null && to != null && to >= from) to - from else null
}
