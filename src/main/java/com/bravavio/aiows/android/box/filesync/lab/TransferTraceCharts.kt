/*
 * Turns a recorder snapshot into chart models for a speed chart and a signal chart. Each public
 * builder gets a time window from range() and a bin width from stepFor(). It then packs data into
 * one float per bin and adds markers and spans taken from the same snapshot events. speed() sums
 * Wi-Fi and Bluetooth byte buckets into bytes per second and smooths them over one second.
 * signal() samples the most recent RSSI at the end of each bin. The object keeps no mutable state,
 * so each call reads only the snapshot it is given.
 */
package com.bravavio.aiows.android.box.filesync.lab

import kotlin.math.abs

/**
 * 纯逻辑：把事务轨迹（[TransferTraceRecorder]）快照聚合成速度图与信号图的模型，两张图共用同一时间轴与配色。
 *
 * 窗口控制：[speed]/[signal] 的 `windowMs` = 显示最近多长时间线——传小=放大细节，
 * 传 0=全程。只影响显示与显示区间内统计，不影响采集。
 */
object TransferTraceCharts {

    /** 纵轴单位，决定刻度文字；[fixedMin]/[fixedMax] 非空时固定刻度（不跟数据漂）。 */
    enum class AxisFormat { SPEED, DBM }

    /**
     * values holds one entry per bin, lined up with the owning Model's startMs and stepMs, so
     * index b covers [startMs + b*step, startMs + (b+1)*step).
     */
    class Series(val label: String, val color: Int, val values: FloatArray, val fill: Boolean, val strokeDp: Float)

    /** 时间轴上的一条标记线/标签。*/
    data class Marker(val atMs: Long, val color: Int, val label: String?, val strong: Boolean, val detail: String, val priority: Int = 9)

    /** 时间轴上的一段区间高亮（body 段、stall 段）。*/
    data class Span(val startMs: Long, val endMs: Long, val color: Int, val label: String?)

    /**
     * 已聚合的图模型。[startMs]/[stepMs] 描述时间轴。
     */
    class Model(
        val startMs: Long,
        val endMs: Long,
        val stepMs: Long,
        val series: List<Series>,
        val axis: AxisFormat,
        /** 非空 → 纵轴固定刻度；否则自动量程。*/
        val fixedMin: Float? = null,
        val fixedMax: Float? = null,
        val markers: List<Marker> = emptyList(),
        val spans: List<Span> = emptyList(),
        /** 时间零点（会话起点）。*/
        val zeroMs: Long,
    ) {
        /** 有无可画的数据（全是占位/0）。*/
        val isEmpty: Boolean get() = series.isEmpty() || series.all { s -> s.values.all { !it.isFinite() || (axis != AxisFormat.DBM && it <= 0f) } }

        /** 毫秒 → 时间轴下标（落在窗口外也照算）。*/
        fun stepIndexAt(atMs: Long): Int = ((atMs - startMs) / stepMs).toInt()
    }

    /**
     * These are ARGB ints. The two band colors have a low alpha byte so that spans only tint the
     * area under the lines.
     */
    const val COLOR_WIFI = 0xFF2A78D6.toInt()
    const val COLOR_BLE = 0xFFEB6834.toInt()
    const val COLOR_FILE = 0xFF008300.toInt()
    const val COLOR_COMMAND_IN = 0xFF1BAF7A.toInt()
    const val COLOR_SCAN = 0xFF6250D6.toInt()
    const val COLOR_NETWORK = 0xFFEDA100.toInt()
    const val COLOR_USER = 0xFFE87BA4.toInt()
    const val COLOR_ALERT = 0xFFBF332E.toInt()
    const val COLOR_NEUTRAL = 0xFF8A8D99.toInt()
    const val COLOR_BODY_BAND = 0x142A78D6
    const val COLOR_STALL_BAND = 0x33BF332E

    /**
     * STALL and ERROR share COLOR_ALERT, and signal() relies on this when it keeps only
     * alert-colored and network-colored markers.
     */
    fun colorOf(kind: TransferTraceRecorder.Kind): Int = when (kind) {
        TransferTraceRecorder.Kind.COMMAND_OUT -> COLOR_WIFI
        TransferTraceRecorder.Kind.COMMAND_IN -> COLOR_COMMAND_IN
        TransferTraceRecorder.Kind.SCAN -> COLOR_SCAN
        TransferTraceRecorder.Kind.FILE -> COLOR_FILE
        TransferTraceRecorder.Kind.NETWORK -> COLOR_NETWORK
        TransferTraceRecorder.Kind.USER -> COLOR_USER
        TransferTraceRecorder.Kind.STALL, TransferTraceRecorder.Kind.ERROR -> COLOR_ALERT
        TransferTraceRecorder.Kind.PHASE, TransferTraceRecorder.Kind.DATA, TransferTraceRecorder.Kind.NOTE -> COLOR_NEUTRAL
    }

    /**
     * Errors and stalls get 0, the lowest number. DATA and NOTE get 9, which is also the Marker
     * default.
     */
    private fun priorityOf(event: TransferTraceRecorder.Event): Int = when (event.kind) {
        TransferTraceRecorder.Kind.ERROR -> 0
        TransferTraceRecorder.Kind.STALL -> 0
        TransferTraceRecorder.Kind.USER -> 1
        TransferTraceRecorder.Kind.SCAN -> 5
        TransferTraceRecorder.Kind.FILE -> 2
        TransferTraceRecorder.Kind.NETWORK -> 3
        // Commands rank 3 only for the W_SENT or LENGTH tags; every other command ranks 6, below
        // scans at 5.
        TransferTraceRecorder.Kind.COMMAND_OUT,
        TransferTraceRecorder.Kind.COMMAND_IN,
        -> if (
            event.tag == TransferTraceRecorder.Tag.W_SENT ||
            event.tag == TransferTraceRecorder.Tag.LENGTH
        ) {
            3
        } else {
            6
        }
        TransferTraceRecorder.Kind.PHASE -> if (
            event.tag == TransferTraceRecorder.Tag.FIRST_BYTE ||
            event.tag == TransferTraceRecorder.Tag.BODY_DONE
        ) {
            3
        } else {
            4
        }
        TransferTraceRecorder.Kind.DATA,
        TransferTraceRecorder.Kind.NOTE,
        -> 9
    }

    /** 步长：每约 3 像素一个 bin、至少 100ms、对齐到 100ms 倍数。*/
    fun stepFor(windowMs: Long, widthPx: Int): Long {
        // Example: windowMs 60000 and widthPx 600 give 200 bins and raw 300, which rounds up to
        // 300 ms. A width under 3 px still gives one bin.
        val bins = (widthPx / 3).coerceAtLeast(1)
        val raw = windowMs / bins
        // The value rounds up to the next multiple of 100. For example, raw 3 becomes (3+99)/100 =
        // 1, so the step is 100 ms.
        return (((raw + 99) / 100).coerceAtLeast(1)) * 100
    }

    // ---- 速度图：每步字节速率 + 1 秒滑动均值 + 标记/分区 ----

    /** [windowMs] = 0 → 全程；>0 → 最近这么长。*/
    fun speed(snapshot: TransferTraceRecorder.Snapshot, windowMs: Long, widthPx: Int): Model {
        val (startMs, endMs) = range(snapshot, windowMs)
        val step = stepFor(endMs - startMs, widthPx)
        // Integer division drops the trailing partial step, so the model's endMs can fall before
        // nowMs.
        val bins = (((endMs - startMs) / step)).toInt().coerceAtLeast(1)
        // 平滑要回看前 1 秒的 bin：左侧补 1000/step 个 bin 的暖机，不把平滑截在起点。
        val pad = if (step < 1000L) (1000L / step).toInt() else 0
        // Example: with step 200, pad is 5, so the work range starts 1000 ms before startMs.
        val workStart = startMs - pad * step
        val workBins = bins + pad

        val wifi = aggregate(snapshot, snapshot.wifiBytes, workStart, step, workBins)
        val ble = aggregate(snapshot, snapshot.bleBytes, workStart, step, workBins)
        // 显示裁回 [startMs, startMs+bins)，但平滑在完整 work 范围上算（首 bin 有 1 秒真窗口）。
        fun cut(values: FloatArray): FloatArray = values.copyOfRange(pad, pad + bins)
        // Smoothing runs over the padded arrays before trimming, so the first visible bin averages
        // real data instead of leading zeros.
        val wifiSmooth = smooth(wifi, step).copyOfRange(pad, pad + bins)
        val bleSmooth = smooth(ble, step).copyOfRange(pad, pad + bins)

        val series = ArrayList<Series>()
        // 显示区间内有 Wi-Fi 数据或没有蓝牙数据时画 Wi-Fi；有蓝牙数据时画蓝牙。
        val bleActive = cut(ble).any { it > 0f }
        val wifiRaw = cut(wifi)
        val wifiActive = wifiRaw.any { it > 0f }
        if (wifiActive || !bleActive) {
            // 原始波动线只在够细时有意义（粗桶的原始=平滑，重复画浪费）。
            if (step < 1000L) series += Series("Wi-Fi（${step}ms）", withAlpha(COLOR_WIFI, 0x66), wifiRaw, fill = true, strokeDp = 1f)
            // When step is at least 1000 ms, smooth() returns its input unchanged, so the raw bins
            // are drawn filled. Otherwise an unfilled smoothed line is drawn over the translucent
            // raw series.
            series += Series("Wi-Fi 1 秒均值", COLOR_WIFI, if (step >= 1000L) wifiRaw else wifiSmooth, fill = step >= 1000L, strokeDp = 2f)
        }
        if (bleActive) {
            series += Series("蓝牙 1 秒均值", COLOR_BLE, bleSmooth, fill = false, strokeDp = 2f)
        }
        // Only the floor is fixed at 0 and the top auto-scales. Markers and spans use the
        // unaligned endMs (nowMs), not the bin-aligned one.
        return Model(startMs = startMs, endMs = startMs + bins * step, stepMs = step, series = series, axis = AxisFormat.SPEED, fixedMin = 0f, markers = markers(snapshot, startMs, endMs), spans = spans(snapshot, startMs, endMs), zeroMs = snapshot.originMs)
    }

    // ---- 信号图：bin 尾时刻之前最近的 RSSI（陈旧超过 3s 显空洞）+ 标记/分区 ----

    fun signal(snapshot: TransferTraceRecorder.Snapshot, windowMs: Long, widthPx: Int): Model {
        val (startMs, endMs) = range(snapshot, windowMs)
        // 信号按采样取值，步长至少 500ms。
        val step = maxOf(stepFor(endMs - startMs, widthPx), 500L)
        val bins = (((endMs - startMs) / step)).toInt().coerceAtLeast(1)
        val values = FloatArray(bins) { Float.NaN } // 无数据 = 空洞（不连线）
        val probes = snapshot.radios.filter { it.rssiDbm != null }
        // The cursor only moves forward, so probes must be in ascending atMs order.
        var cursor = 0
        for (b in 0 until bins) {
            // norm is the end time of bin b, and the reading shown for the bin is the last probe
            // at or before it.
            val norm = startMs + b * step + step
            while (cursor + 1 < probes.size && probes[cursor + 1].atMs <= norm) cursor++
            val last = probes.getOrNull(cursor)
            // The atMs <= norm check is needed because the cursor starts at 0 and the first probe
            // may come after this bin. Example: a probe 4000 ms before norm is stale, so the bin
            // stays NaN.
            val fresh = last != null && last.atMs <= norm && (norm - last.atMs) <= 3000L
            if (fresh) values[b] = last.rssiDbm!!.toFloat()
        }
        val series = listOf(Series("信号 dBm", COLOR_WIFI, values, fill = false, strokeDp = 2f))
        // 标记只留告警色与网络色的，避免扫描等标记打满时间轴。
        val vLines = markers(snapshot, startMs, endMs).filter { it.color == COLOR_ALERT || it.color == COLOR_NETWORK }
        val spans = spans(snapshot, startMs, endMs).filter { it.color == COLOR_STALL_BAND }
        // The dBm axis is pinned to -95..-25 so it does not rescale as readings move.
        return Model(startMs = startMs, endMs = startMs + bins * step, stepMs = step, series = series, axis = AxisFormat.DBM, fixedMin = -95f, fixedMax = -25f, markers = vLines, spans = spans, zeroMs = snapshot.originMs)
    }

    // ---- 私货 ----

    private fun range(snapshot: TransferTraceRecorder.Snapshot, windowMs: Long): Pair<Long, Long> {
        val nowMs = snapshot.nowMs
        val originMs = snapshot.bucketStartMs(0)
        val startMs = when {
            // Example: if the session began 10 s ago, start is still nowMs - 30000, so the axis
            // covers at least 30 s.
            windowMs == 0L -> minOf(originMs, nowMs - 30_000L) // 全程
            windowMs > 0L -> nowMs - windowMs
            else -> minOf(originMs, nowMs - 30_000L) // 缺省：全程，至少 30s
        }
        return Pair(startMs, nowMs)
    }

    /** 字节桶按绝对时间落到目标 bin，再按目标 bin 宽换成 /秒。*/
    private fun aggregate(
        snapshot: TransferTraceRecorder.Snapshot,
        buckets: IntArray,
        startMs: Long,
        stepMs: Long,
        bins: Int,
    ): FloatArray {
        val out = FloatArray(bins)
        val originMs = snapshot.bucketStartMs(0)
        for (i in buckets.indices) {
            val n = buckets[i]
            if (n == 0) continue
            // atMs is the bucket's start time, and the whole bucket count goes into the bin that
            // contains that start.
            val atMs = originMs + i * snapshot.bucketMs
            // Buckets before startMs are skipped; buckets past the last bin are dropped by the
            // range check.
            if (atMs < startMs) continue
            val b = ((atMs - startMs) / stepMs).toInt()
            if (b in 0 until bins) out[b] += n
        }
        // 桶计数 → 每秒字节速率：bin 宽 step 毫秒内的总数 × 1000/step。
        val scale = 1000f / stepMs
        // Example: 500 bytes in a 200 ms bin times 5 gives 2500 bytes per second.
        for (i in out.indices) out[i] *= scale
        return out
    }

    /** 1 秒滑动均值（窗口 = 1000/step 个点；步长 ≥ 1 秒时原样返回）。*/
    fun smooth(values: FloatArray, stepMs: Long): FloatArray {
        // Example: step 200 gives w = 5. Any step of 500 ms or more gives w ≤ 2, and only w ≤ 1
        // (step of 1000 ms or more) returns the input array itself.
        val w = (1000L / stepMs).toInt()
        if (w <= 1) return values
        val out = FloatArray(values.size)
        var acc = 0f
        for (i in values.indices) {
            acc += values[i]
            if (i >= w) acc -= values[i - w]
            // The divisor is always w, so the first w-1 outputs are pulled toward zero. speed()
            // pads its range to hide this.
            out[i] = acc / w
        }
        return out
    }

    /**
     * 标记采集：窗口内的关键事件及指令/扫描事件（不含 DATA/NOTE 与 STALL）。
     */
    private fun markers(snapshot: TransferTraceRecorder.Snapshot, startMs: Long, endMs: Long): List<Marker> {
        // Only key events get a label and the strong flag. Command and scan events that are not
        // key appear as plain unlabeled lines.
        return snapshot.events
            .asSequence()
            .filter { it.atMs in startMs..endMs }
            .filter { it.kind != TransferTraceRecorder.Kind.DATA && it.kind != TransferTraceRecorder.Kind.NOTE }
            .filter { it.key || it.kind == TransferTraceRecorder.Kind.COMMAND_OUT || it.kind == TransferTraceRecorder.Kind.COMMAND_IN || it.kind == TransferTraceRecorder.Kind.SCAN }
            .filterNot { it.tag == TransferTraceRecorder.Tag.STALL } // 断连走 span 带
            .map { Marker(it.atMs, colorOf(it.kind), if (it.key) it.label else null, it.key, it.detail, priorityOf(it)) }
            .toList()
    }

    /**
     * 分区：stall 区间、文件体传输区间（首字节→体传完）、在传文件的无进度区间。
     */
    private fun spans(snapshot: TransferTraceRecorder.Snapshot, startMs: Long, endMs: Long): List<Span> {
        val out = ArrayList<Span>()
        // stall 区间：STALL 事件的 value 为时长，区间 = [at-value, at]。
        snapshot.events.filter { it.tag == TransferTraceRecorder.Tag.STALL }.forEach { ev ->
            val gapStart = ev.atMs - ev.value
            // A stall is kept if it overlaps the window at all, and the span is not clipped to the
            // window.
            if (ev.atMs < startMs || gapStart > endMs) return@forEach
            out.add(Span(gapStart, ev.atMs, COLOR_STALL_BAND, null))
        }
        // 体传输带：文件行的首字节至体传完；在传的 current 尚未传完时截到现在。
        TransferTraceAnalyzer.fileRows(snapshot).forEach { row ->
            val fb = row.firstByteAtMs ?: return@forEach
            // A row without a body-done time falls back to nowMs only if it is the current file
            // and its bodyDoneAtMs is still negative. Other such rows are skipped.
            val bd = row.bodyDoneAtMs
                ?: snapshot.current?.takeIf { it.index == row.index && it.bodyDoneAtMs < 0 }?.let { snapshot.nowMs }
                ?: return@forEach
            // As with stalls, the test is overlap, and the span keeps its full extent.
            if (bd < startMs || fb > endMs) return@forEach
            out.add(Span(fb, bd, COLOR_BODY_BAND, "#${row.index}"))
        }
        // 无进度段：在传文件已过首字节、体没完、且最近 300ms 无 Wi-Fi 数据。
        snapshot.current?.let { cur ->
            if (cur.firstByteAtMs >= 0 && cur.bodyDoneAtMs < 0 && snapshot.lastWifiDataAtMs >= 0) {
                val silentSince = snapshot.lastWifiDataAtMs
                // Example: if the last Wi-Fi data arrived 450 ms ago, a stall-colored span covers
                // those 450 ms. At 200 ms no span is added.
                if (snapshot.nowMs - silentSince >= 300) {
                    out.add(Span(silentSince, snapshot.nowMs, COLOR_STALL_BAND, null))
                }
            }
        }
        return out
    }

    /**
     * Replaces the top byte of the color. For example, alpha 0x66 is about 40% opacity.
     */
    private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)
}
