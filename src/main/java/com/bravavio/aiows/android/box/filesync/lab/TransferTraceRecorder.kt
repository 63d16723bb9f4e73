/*
 * Keeps a bounded, lock-guarded trace of one transfer: Wi-Fi and BLE byte counts in 100 ms ring
 * buckets, a capped event timeline, radio samples, running totals and the progress of the current
 * file. Each recording call goes through guard. guard takes the lock and runs the call only while
 * ownerIsCurrent() holds. Otherwise it wipes everything, including the current file. Byte calls
 * feed three layers: the bucket ring via slot, the per-second accumulators via rollSecond, and the
 * CurrentFile copy. Diagnostic and session calls move that file through start, first byte, and
 * body done or aborted. snapshot copies the visible window under the same lock, so readers can use
 * it off-lock.
 */
package com.bravavio.aiows.android.box.filesync.lab

import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer
import java.util.Locale
import kotlin.math.abs

/**
 * The default clock is monotonic milliseconds from System.nanoTime. With 100 ms buckets, the
 * default bucketCapacity of 12,000 keeps the last 20 minutes of per-bucket counts.
 */
class TransferTraceRecorder(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val bucketCapacity: Int = 12_000,
    private val eventCapacity: Int = 4_000,
    private val radioCapacity: Int = 1_200,
    private val ownerIsCurrent: () -> Boolean = { true },
) {
    // Every mutable field below is read and written only while holding this lock. The exceptions
    // are now(), which only reads the clock, and the lock-free early returns in the input checks.
    private val lock = Any()

    // Time base for bucket ticks and second indices. resetLocked moves it, so ticks from before a
    // clear are never compared with ticks after it.
    private var origin = clock()
    // wifi, ble and reads are parallel rings indexed by tick % bucketCapacity, and they are always
    // cleared together.
    private val wifi = IntArray(bucketCapacity)
    private val ble = IntArray(bucketCapacity)
    private val reads = IntArray(bucketCapacity)

    // 桶时钟单调递增（= 自 origin 流逝的整 100ms 数）。桶不按到达顺序写，而是
    // 精确落在所属时间槽上：每次出入手都把"整数时钟"推进并清掉新进入窗口的旧槽，
    // 所以空闲时段留下的是真正的空洞，而不是把速度挪到"下一阵活动"名下。
    private var head = -1L
    // Kept in insertion order and trimmed from the front in add once eventCapacity is exceeded.
    private val events = ArrayDeque<Event>()
    private val radios = ArrayDeque<Radio>()
    // resetLocked never resets this, so seq keeps rising across clears. Because rollSecond
    // back-dates its DATA events, seq rather than atMs gives the true insertion order.
    private var seq = 0L

    private var totals = Totals()
    // Has one more bin than READ_SIZE_EDGES, and the bin indexes line up with READ_SIZE_LABELS.
    private val histogram = LongArray(READ_SIZE_EDGES.size + 1)

    // 当前文件及其线路进度
    private var current: CurrentFile? = null
    // -1 means no Wi-Fi read since the last reset. This value is the left edge of every stall gap.
    private var lastWifiDataAt = -1L
    // Set by each outgoing W frame. It is used only to attribute the first-byte wait.
    private var lastWSentAt = -1L
    // Time of the last slow-write event, used to allow at most one such event per 1000 ms.
    private var lastSlowWriteEventAt = -1L
    // Baseline for RSSI change events. It moves only when an event is written, so slow drift still
    // adds up to a change.
    private var lastRadioRssi: Int? = null
    private var sessionRoute: String? = null
    private var sessionFiles = 0

    // Second index relative to origin that the accumulators below belong to. -1 means no second is
    // open.
    private var second = -1L
    private var secondWifi = 0L
    private var secondBle = 0L
    private var secondReads = 0
    // Starts at Int.MAX_VALUE so that the first read of a second always becomes the minimum.
    private var secondMinRead = Int.MAX_VALUE
    private var secondMaxRead = 0

    fun now(): Long = clock()

    fun originMs(): Long = synchronized(lock) { origin }

    // 拥有者清空时保留当前文件；非拥有者清空一切。
    fun clear() = guard { resetLocked(preserveFile = true) }

    // The caller must hold the lock.
    private fun resetLocked(preserveFile: Boolean) {
        origin = clock()
        wifi.fill(0)
        ble.fill(0)
        reads.fill(0)
        head = -1L
        events.clear()
        radios.clear()
        totals = Totals()
        histogram.fill(0L)
        current = if (preserveFile) {
            current?.copy(
                startedAtMs = origin,
                wireBytes = 0L,
                firstByteAtMs = -1L,
                bodyDoneAtMs = -1L,
            )
        } else {
            null
        }
        if (!preserveFile) sessionRoute = null
        lastWifiDataAt = -1L
        lastWSentAt = -1L
        lastSlowWriteEventAt = -1L
        lastRadioRssi = null
        // Opening no second here means the next rollSecond emits no DATA event for the traffic
        // that was just discarded.
        resetSecond(-1L)
    }

    // 记一次 Wi-Fi 读
    fun wifiRead(count: Int) {
        if (count <= 0) return
        guard {
            val at = clock()
            // Rolling first flushes the previous second's summary before this read is counted in
            // the new second.
            rollSecond(at)
            // When slot returns null the bucket is skipped, but the read still counts in the
            // histogram, the second totals and the overall totals.
            slot(at)?.let {
                wifi[it] += count
                reads[it] += 1
            }
            // For example, a 3,000 B read lands in bin 3 ("2–4K"). A read of exactly 8,192 B
            // matches no edge and lands in bin 5.
            histogram[readSizeBin(count)] += 1
            secondWifi += count
            secondReads += 1
            secondMinRead = minOf(secondMinRead, count)
            secondMaxRead = maxOf(secondMaxRead, count)
            totals = totals.copy(
                wifiBytes = totals.wifiBytes + count,
                wifiReads = totals.wifiReads + 1,
            )
            // Only a Wi-Fi file tracks first byte, stalls and body completion. BLE progress is
            // handled in bleBytes.
            val file = current?.takeIf { it.route == ROUTE_WIFI }
            if (file != null) {
                // Stalls are checked only while the body is open, that is, after the first byte
                // and before body done. For example, a previous read at 1,000 and this one at
                // 1,350 give a gap of 350, which is at least 300, so a stall is recorded.
                if (file.firstByteAtMs >= 0L && file.bodyDoneAtMs < 0L && lastWifiDataAt >= 0L) {
                    val gap = at - lastWifiDataAt
                    if (gap >= STALL_THRESHOLD_MS) recordStall(at, gap)
                }
                val updated = file.copy(wireBytes = file.wireBytes + count)
                val first = if (updated.firstByteAtMs < 0L) {
                    updated.copy(firstByteAtMs = at).also {
                        // 只有不早于文件开始前 W_ATTRIBUTION_SLACK_MS 发出的 W 才算作首包等待
                        val waitedMs = lastWSentAt
                            .takeIf { latency -> latency >= it.startedAtMs - W_ATTRIBUTION_SLACK_MS }
                            ?.let { at - it } ?: -1L
                        add(
                            at, Kind.PHASE, "首包",
                            "Wi-Fi 首包到达 ${count}B" +
                                if (waitedMs >= 0L) "（W 命令发出后 ${formatMs(waitedMs)}）" else "",
                            key = true, tag = Tag.FIRST_BYTE, value = waitedMs,
                            route = ROUTE_WIFI,
                        )
                    }
                } else updated
                val expected = first.expectedWireBytes
                // Completion fires once, and only after a positive declared length is known. A
                // file whose length was never declared never reaches body done here.
                current = if (first.bodyDoneAtMs < 0L && expected > 0L && first.wireBytes >= expected) {
                    val done = first.copy(bodyDoneAtMs = at)
                    // Measured from the first byte rather than the file start, and held to at
                    // least 1 ms so the division cannot fail. For example, 2,000,000 B over 4,000
                    // ms gives 500,000 B/s, which shows as "488.3 KB/s".
                    val transportDuration = (at - done.firstByteAtMs).coerceAtLeast(1L)
                    val averageSpeed = expected * 1_000L / transportDuration
                    done.also {
                        add(
                            at,
                            Kind.PHASE,
                            "收满",
                            "正文收满 ${formatBytes(expected)}，用时 " +
                                "${formatMs(transportDuration)}，平均 ${formatSpeed(averageSpeed)}",
                            key = true, tag = Tag.BODY_DONE, value = expected,
                            route = ROUTE_WIFI,
                        )
                    }
                } else first
            }
            // Updated on every Wi-Fi read, even with no file or a BLE file, so a stall gap can
            // span a file switch.
            lastWifiDataAt = at
        }
    }

    // Local write timings feed the totals. This call does not roll the second and does not touch
    // the buckets.
    fun wifiAppend(ms: Long) = guard {
        val at = clock()
        totals = totals.copy(
            appendCount = totals.appendCount + 1,
            appendTotalMs = totals.appendTotalMs + ms,
            appendMaxMs = maxOf(totals.appendMaxMs, ms),
        )
        // 一秒最多一条
        if (ms >= SLOW_WRITE_MS &&
            (lastSlowWriteEventAt < 0L || at - lastSlowWriteEventAt >= 1_000L)
        ) {
            lastSlowWriteEventAt = at
            add(
                at, Kind.STALL, "写盘慢",
                "本地写盘单次耗时 ${formatMs(ms)}（≥${SLOW_WRITE_MS}ms）",
                key = true, tag = Tag.SLOW_WRITE, value = ms,
            )
        }
    }

    fun bleBytes(count: Int) {
        if (count <= 0) return
        guard {
            val at = clock()
            rollSecond(at)
            slot(at)?.let { ble[it] += count }
            secondBle += count
            totals = totals.copy(bleBytes = totals.bleBytes + count)
            // With no BLE file, only the byte counters above change.
            val file = current?.takeIf { it.route == ROUTE_BLE } ?: return@guard
            current = file.copy(wireBytes = file.wireBytes + count)
        }
    }

    fun commandOut(bytes: ByteArray) = guard { command(bytes, outgoing = true) }

    fun commandIn(bytes: ByteArray) = guard { command(bytes, outgoing = false) }

    // Frames are split on '&'. The family is the second field when it is non-blank and at most 10
    // characters; otherwise it is the first 10 characters of the whole text. Example: "X&W&1024"
    // gives family W, second field "1024", and 3 parts.
    private fun command(bytes: ByteArray, outgoing: Boolean) {
        val at = clock()
        val text = frameText(bytes)
        val parts = text.split('&')
        val family = parts.getOrNull(1)?.takeIf { it.isNotBlank() && it.length <= 10 }
            ?: text.take(10)
        val second = parts.getOrNull(2)
        val label = if (outgoing) "App → 设备" else "设备 → App"
        val isScan = family in SCAN_FAMILIES
        val kind = when {
            isScan -> Kind.SCAN
            outgoing -> Kind.COMMAND_OUT
            else -> Kind.COMMAND_IN
        }
        var key = family in KEY_FAMILIES
        // F is a scan family for Kind, but it gets no SCAN tag.
        var tag: Tag? = if (isScan && family != "F") Tag.SCAN else null
        var advisedLength = 0L
        val shown = when {
            outgoing && family == "W" -> {
                // The first-byte attribution in wifiRead depends on this timestamp.
                lastWSentAt = at
                tag = Tag.W_SENT
                family
            }
            outgoing && family == "WIFIC" -> {
                tag = Tag.WIFI_CLOSE
                family
            }
            outgoing -> family
            // An incoming W with exactly three parts and a numeric third field is shown as a
            // length advice. The number goes only into the event's value.
            family == "W" && second != null && parts.size == 3 &&
                second.toLongOrNull() != null -> {
                advisedLength = second.toLong()
                key = true
                tag = Tag.LENGTH
                "LEN"
            }
            family == "WIFIS" || family == "STE" -> "$family=${second.orEmpty()}"
            family == "U" && second == "ERR" -> {
                key = true
                "U&ERR"
            }
            family == "WIFI" -> "WIFI 凭据"
            // An incoming two-part frame that is not a scan gets a check mark; for example, "X&C"
            // is shown as "C✓".
            parts.size == 2 && !isScan -> "$family✓"
            else -> family
        }
        // The detail carries the full frameText: sanitized, capped at MAX_DETAIL, or shown as hex.
        add(at, kind, shown, "$label  $text", key, tag, advisedLength)
    }

    // 结构化诊断事件：按事件类型记入时间线
    fun diagnostic(
        route: String?,
        event: String,
        stage: String,
        result: String,
        fields: Map<String, Any?>,
        reasonCode: String?,
        fileName: String,
        fileBytes: Long,
    ) = guard {
        val at = clock()
        // Only FAILURE and TIMEOUT count as failure. Any other result takes the success branches.
        val failed = result == "FAILURE" || result == "TIMEOUT"
        val detail = buildString {
            append(event).append(" · ").append(stage).append(" · ").append(result)
            reasonCode?.let { append(" · ").append(it) }
            // The two-space prefix is added even when fields is empty.
            append(fields.entries.joinToString(" ", prefix = "  ") { "${it.key}=${it.value}" })
        }
        when (event) {
            "HOTSPOT_BOUND" -> {
                // Only a Boolean true counts as bound. A missing or non-Boolean value logs "热点丢失"
                // as a key NETWORK_LOST error.
                val bound = fields["bound"] == true
                add(
                    at,
                    if (bound) Kind.NETWORK else Kind.ERROR,
                    if (bound) "热点绑定" else "热点丢失",
                    if (bound) detail else "手机与设备热点的连接丢失  $detail",
                    key = !bound,
                    tag = if (bound) null else Tag.NETWORK_LOST,
                    route = route,
                )
                return@guard
            }
            "SOCKET_CONNECTED" -> {
                if (failed) {
                    add(
                        at, Kind.ERROR, "TCP 失败", "socket 连接失败  $detail",
                        key = true, tag = Tag.FAILURE, route = route,
                    )
                } else {
                    // A missing or non-numeric attempts field is treated as the first attempt.
                    val attempt = (fields["attempts"] as? Number)?.toLong() ?: 1L
                    add(
                        at, Kind.NETWORK, "TCP",
                        "socket 已连接（第 $attempt 次尝试，建链起 ${fields["elapsedMs"]}ms）",
                        key = true, tag = Tag.SOCKET_CONNECTED, value = attempt, route = route,
                    )
                }
                return@guard
            }
            "LEDGER_COMMITTED" -> {
                // The index is taken from the current file, or 0 when there is none.
                val fileIndex = current?.index ?: 0
                if (failed) {
                    add(
                        at, Kind.ERROR, "落库失败",
                        "第 $fileIndex 个文件落库失败  $detail",
                        key = true, tag = Tag.FAILURE, route = route,
                    )
                } else {
                    val bytes = (fields["localBytes"] as? Number)?.toLong() ?: 0L
                    add(
                        at, Kind.FILE, "✓#$fileIndex",
                        "第 $fileIndex 个文件已提交 ${formatBytes(bytes)}",
                        key = true, tag = Tag.COMMITTED, value = bytes, route = route,
                    )
                }
                return@guard
            }
            "DEVICE_SIZE_DECLARED" -> {
                val declared = (fields["declared"] as? Number)?.toLong() ?: 0L
                val offset = (fields["requestOffset"] as? Number)?.toLong() ?: 0L
                // Changes only an existing file. Together these set expectedWireBytes, which is
                // what lets wifiRead detect body done.
                this.current = this.current?.copy(
                    declaredBytes = declared, requestOffset = offset,
                )
                add(
                    at, Kind.PHASE, "长度",
                    "设备声明长度 ${formatBytes(declared)}（$declared B），" +
                        "请求偏移 $offset",
                    key = false, route = route,
                )
                return@guard
            }
            "WIFI_NEGOTIATION" -> {
                negotiation(at, route, fields["state"]?.toString().orEmpty(), failed, detail)
                return@guard
            }
            "FILE_STARTED" -> {
                val index = (fields["index"] as? Number)?.toInt() ?: 0
                if (failed) {
                    add(
                        at, Kind.ERROR, "拒开文件",
                        "设备拒绝打开第 $index 个文件  $detail",
                        key = true, tag = Tag.FAILURE, route = route,
                    )
                    return@guard
                }
                // The previous file's unfinished Wi-Fi body is aborted before it is replaced, so
                // its partial byte count is logged once.
                closeOpenBody(at, "换到下一个文件")
                val resumeOffset = (fields["resumeOffset"] as? Number)?.toLong() ?: 0L
                // declaredBytes starts at 0, so body done cannot fire until DEVICE_SIZE_DECLARED
                // arrives. resumeOffset seeds requestOffset, and that declaration may overwrite
                // it. total copies the count from the last sessionStarted.
                this.current = CurrentFile(
                    route = route,
                    index = index,
                    total = sessionFiles,
                    name = fileName,
                    catalogBytes = fileBytes,
                    declaredBytes = 0L,
                    requestOffset = resumeOffset,
                    startedAtMs = at,
                    wireBytes = 0L,
                    firstByteAtMs = -1L,
                    bodyDoneAtMs = -1L,
                )
                add(
                    at, Kind.FILE, "#$index",
                    "开始第 $index 个文件 [${routeName(route).trim().ifEmpty { "?" }}] " +
                        "$fileName（目录 ${formatBytes(fileBytes)}" +
                        "${if (resumeOffset > 0) "，从 ${formatBytes(resumeOffset)} 续传" else ""}）",
                    key = true, tag = Tag.FILE_START, value = index.toLong(), route = route,
                )
                return@guard
            }
        }
        // 取消单独记一笔；其余失败在 Wi-Fi 线路上先收口正文。
        if (failed && reasonCode == "cancelled") {
            add(
                at, Kind.PHASE, "取消", "传输按请求取消  $detail",
                key = true, route = route,
            )
            return@guard
        }
        // Only a Wi-Fi failure closes the open body. Any failure still produces a key FAILURE
        // event labelled with the step or state.
        if (failed) {
            if (route == ROUTE_WIFI) closeOpenBody(at, reasonCode ?: "传输失败")
            add(
                at, Kind.ERROR, shortStep(fields, event), detail,
                key = true, tag = Tag.FAILURE, route = route,
            )
            return@guard
        }
        // Other successful events are recorded as non-key phases.
        add(at, Kind.PHASE, shortStep(fields, event), detail, key = false, route = route)
    }

    private fun negotiation(
        at: Long,
        route: String?,
        state: String,
        failed: Boolean,
        detail: String,
    ) {
        // Reports like "failed" or "network_unavailable" count as failure even when the result
        // itself was not a failure.
        if (failed || state == "failed" || state == "network_unavailable") {
            add(
                at, Kind.ERROR, "建链失败", "Wi-Fi 建链失败：$state  $detail",
                key = true, tag = Tag.FAILURE, route = route,
            )
            return
        }
        // Each row is read back through List component1..component5 and cast by position, so every
        // row must keep the order Kind, label, summary, key flag, tag. An unknown state becomes
        // its own label and carries the full detail.
        val (kind, label, summary, keyPhase, tag) = when (state) {
            "query_initial_state" -> listOf(
                Kind.PHASE, "建链", "开始 Wi-Fi 建链（查询设备 Wi-Fi 初始状态）", true, Tag.NEGOTIATION_START)
            "ap_open_ack" ->
                listOf(Kind.PHASE, "AP 开启", "设备确认开启热点", false, null)
            "credentials_received" ->
                listOf(Kind.PHASE, "凭据", "已拿到设备热点凭据（已脱敏）", false, null)
            "network_requested" ->
                listOf(Kind.NETWORK, "请求热点", "向系统请求连接设备热点", true, Tag.NETWORK_REQUESTED)
            "network_available" ->
                listOf(Kind.NETWORK, "热点已连", "系统已连上设备热点", true, Tag.NETWORK_AVAILABLE)
            "device_connected" ->
                listOf(Kind.NETWORK, "设备见手机", "设备报告手机已接入（WIFIS=1）", false, null)
            else -> listOf(Kind.PHASE, state, detail, false, null)
        }
        add(
            at, kind as Kind, label as String, summary as String,
            key = keyPhase as Boolean, tag = tag as Tag?, route = route,
        )
    }

    fun sessionStarted(route: String, fileCount: Int) = guard {
        sessionRoute = route
        sessionFiles = fileCount
        // A file started before the session picks up the batch size here.
        current = current?.copy(total = fileCount)
        add(
            clock(), Kind.PHASE, "${routeName(route)}开始",
            "${routeName(route)}传输会话开始，本批 $fileCount 个文件",
            key = true, tag = Tag.SESSION_START, route = route,
        )
    }

    fun sessionEnded(route: String, outcome: String) = guard {
        // The route is cleared only when it matches, so ending another route's session leaves the
        // active one in place.
        if (sessionRoute == route) sessionRoute = null
        val at = clock()
        // 会话结束时收口仍在收的正文
        if (route == ROUTE_WIFI) closeOpenBody(at, outcome)
        add(
            at, if (outcome == OUTCOME_DONE) Kind.PHASE else Kind.ERROR,
            "${routeName(route)}结束", "${routeName(route)}传输会话结束：$outcome",
            key = true, tag = Tag.SESSION_END, route = route,
        )
    }

    // 链路健康采样——只管链路本身，不碰进度推导
    fun radio(fields: Map<String, Any?>) = guard {
        // Every sample is stored, but events need an RSSI value. The first sample after a reset is
        // always logged. Later samples are logged only after a change of at least 8 dB from the
        // baseline. Example: baseline -60 and a new reading of -67 differ by 7, so nothing is
        // logged. A later -69 differs by 9, so it is logged and becomes the new baseline.
        val at = clock()
        val sample = Radio(
            atMs = at,
            rssiDbm = fields.int("rssiDbm"),
            linkMbps = fields.int("linkMbps"),
            rxMbps = fields.int("rxMbps"),
            txMbps = fields.int("txMbps"),
            freqMHz = fields.int("freqMHz"),
            perfHeld = fields["wifiPerfHeld"] as? Boolean,
            queuedBytes = fields.long("queued"),
            readPendingMs = fields.long("readMs"),
            appendMs = fields.long("appendMs"),
            receiveBufferBytes = fields.int("receiveBuffer"),
            availableBytes = fields.int("available"),
        )
        radios.addLast(sample)
        while (radios.size > radioCapacity) radios.removeFirst()
        val rssi = sample.rssiDbm ?: return@guard
        val previousRssi = lastRadioRssi
        when {
            previousRssi == null -> {
                add(
                    at, Kind.NETWORK, "${rssi}dBm",
                    "热点链路：信号 ${rssi}dBm，${band(sample.freqMHz)}，" +
                        "链路 ${sample.linkMbps ?: "?"} Mbps（收 ${sample.rxMbps ?: "?"} / " +
                        "发 ${sample.txMbps ?: "?"}）",
                    key = true,
                )
                lastRadioRssi = rssi
            }
            abs(rssi - previousRssi) >= RSSI_CHANGE_DB -> {
                add(
                    at, Kind.NETWORK, "${rssi}dBm",
                    "信号变化 $previousRssi → ${rssi} dBm，链路 ${sample.linkMbps ?: "?"} Mbps",
                    key = true,
                )
                lastRadioRssi = rssi
            }
        }
    }

    fun note(route: String?, warning: Boolean, message: String) {
        // Messages with this prefix are dropped before taking the lock.
        if (message.startsWith("wifi_pipe")) return
        guard {
            add(
                clock(), if (warning) Kind.ERROR else Kind.NOTE,
                if (warning) "⚠" else "·",
                message.take(MAX_DETAIL), key = warning, route = route,
            )
        }
    }

    // 用户自己动手时记一笔作参照
    fun user(label: String, detail: String) = guard {
        add(clock(), Kind.USER, label, detail, key = true, tag = Tag.USER_ACTION)
    }

    // Unlike guard, this does not swallow exceptions. A caller that is not the owner first wipes
    // all state and gets an empty snapshot.
    fun snapshot(windowMs: Long = 0L): Snapshot = synchronized(lock) {
        if (!ownerIsCurrent()) resetLocked(preserveFile = false)
        val at = clock()
        // Rolling here flushes a finished second, and slot(at) moves head to now. Idle time up to
        // the present then shows as zero buckets even without traffic.
        rollSecond(at)
        slot(at)
        val span = head
        // This is the oldest tick the ring still holds.
        var firstTick = span - bucketCapacity + 1L
        if (firstTick < 0L) firstTick = 0L
        if (windowMs > 0L) {
            // Example: at − origin = 62,340 and windowMs = 5,000 give (62,340 − 5,000) / 100 =
            // 573. With head at 623, count is 51.
            val windowFirstTick = (at - windowMs - origin) / BUCKET_MS
            if (windowFirstTick > firstTick) firstTick = windowFirstTick
        }
        val count = (span - firstTick + 1L).coerceAtLeast(0L).toInt()
        val wifiCopy = IntArray(count)
        val bleCopy = IntArray(count)
        val readCopy = IntArray(count)
        for (offset in 0 until count) {
            // Maps a logical tick to its ring slot, so the copies come out oldest first.
            val index = ((offset + firstTick) % bucketCapacity).toInt()
            wifiCopy[offset] = wifi[index]
            bleCopy[offset] = ble[index]
            readCopy[offset] = reads[index]
        }
        Snapshot(
            originMs = origin,
            nowMs = at,
            bucketMs = BUCKET_MS,
            firstBucket = firstTick,
            wifiBytes = wifiCopy,
            bleBytes = bleCopy,
            wifiReads = readCopy,
            events = events.toList(),
            radios = radios.toList(),
            totals = totals.copy(readHistogram = histogram.toList()),
            current = current,
            sessionRoute = sessionRoute,
            lastWifiDataAtMs = lastWifiDataAt,
        )
    }

    // 把一段 Wi-Fi 数据哑场记为一次停顿：计入停顿总账并写一条事件
    private fun recordStall(at: Long, gap: Long, reason: String = "") {
        totals = totals.copy(
            stallCount = totals.stallCount + 1,
            stallTotalMs = totals.stallTotalMs + gap,
            stallMaxMs = maxOf(totals.stallMaxMs, gap),
        )
        add(
            at, Kind.STALL, "停顿${formatMs(gap)}",
            "正文传输中 ${formatMs(gap)} 没收到 Wi-Fi 数据$reason",
            key = true, tag = Tag.STALL, value = gap,
            route = ROUTE_WIFI,
        )
    }

    // 收口一个正在收正文的文件——文件翻篇、会话结束与失败共用这条边界，给出这一截的账目。
    private fun closeOpenBody(at: Long, reason: String) {
        // Does nothing unless a Wi-Fi body is open, meaning the first byte has arrived and the
        // file is not yet done.
        val file = current?.takeIf {
            it.route == ROUTE_WIFI &&
                it.firstByteAtMs >= 0L && it.bodyDoneAtMs < 0L
        } ?: return
        // Silence from the last read until this boundary counts as a stall when it reaches the
        // threshold.
        lastWifiDataAt.takeIf { it >= 0L }?.let { last ->
            val gap = at - last
            if (gap >= STALL_THRESHOLD_MS) {
                recordStall(at, gap, "，直到正文中断（$reason）")
            }
        }
        val expected = file.expectedWireBytes
        add(
            at, Kind.ERROR, "正文中断",
            "第 ${file.index} 个文件正文中断：已收 ${formatBytes(file.wireBytes)}" +
                (if (expected > 0) " / ${formatBytes(expected)}" else "") + "（$reason）",
            key = true, tag = Tag.BODY_ABORTED, value = file.wireBytes,
            route = ROUTE_WIFI,
        )
        // Setting bodyDoneAtMs marks the body closed. It can then be neither aborted again nor
        // completed by later reads.
        current = file.copy(bodyDoneAtMs = at)
    }

    // ---- 内部 ----

    // 整数时钟推进到当前时刻，途经的旧槽清零——这就是"空闲时段留下空洞"的来源
    private fun slot(at: Long): Int? {
        // Example: at − origin = 1,250 gives tick 12 and slot 12.
        val tick = (at - origin).coerceAtLeast(0L) / BUCKET_MS
        if (tick > head) {
            // 单次推进不必把历史扫完：超出窗口前的旧槽反正要被读掉头
            var toClear = maxOf(head + 1L, tick - bucketCapacity + 1L)
            while (toClear <= tick) {
                val index = (toClear % bucketCapacity).toInt()
                wifi[index] = 0
                ble[index] = 0
                reads[index] = 0
                toClear += 1L
            }
            head = tick
        }
        // 比窗口还老的 tick 已经被覆写别人的历史了，归入只留总量
        if (tick <= head - bucketCapacity) return null
        return (tick % bucketCapacity).toInt()
    }

    // 跨秒时折算峰值，并发一条"这一秒的数据"——把秒级速度当第一等事实记进时间线
    private fun rollSecond(at: Long) {
        // at0 is the second index since origin. Nothing happens until the index changes.
        val at0 = (at - origin).coerceAtLeast(0L) / 1_000L
        if (at0 == second) return
        // A second without traffic sends no DATA event and leaves the peaks unchanged.
        if (second >= 0L && (secondWifi > 0L || secondBle > 0L)) {
            totals = totals.copy(
                peakWifiSecondBytes = maxOf(totals.peakWifiSecondBytes, secondWifi),
                peakBleSecondBytes = maxOf(totals.peakBleSecondBytes, secondBle),
            )
            val parts = mutableListOf<String>()
            if (secondWifi > 0) {
                // The floor of 1 covers a second that had only BLE traffic. A one-second total is
                // reported directly as a bytes-per-second speed.
                val avg = secondWifi / secondReads.coerceAtLeast(1)
                parts += "Wi-Fi ${formatSpeed(secondWifi)} · $secondReads 次读 · " +
                    "平均 ${formatBytes(avg)} · 最小 ${formatBytes(secondMinRead.toLong())} · " +
                    "最大 ${formatBytes(secondMaxRead.toLong())}"
            }
            if (secondBle > 0) {
                parts += "BLE ${formatSpeed(secondBle)}"
            }
            // 每秒附着"这一截已经收了多少"——停顿旁边直接看到进度是否停住了
            current?.let {
                // Falls back to the catalog size while no length has been declared.
                val expected = it.expectedWireBytes.takeIf { value -> value > 0 } ?: it.catalogBytes
                parts += "#${it.index} 本次线路已收 ${formatBytes(it.wireBytes)}" +
                    "（应收 ${formatBytes(expected)}）"
            }
            add(
                origin + second * 1_000L + 999L, Kind.DATA, "数据",
                parts.joinToString("  |  "), key = false,
                value = secondWifi + secondBle,
            )
        }
        resetSecond(at0)
    }

    private fun resetSecond(atSecond: Long) {
        second = atSecond
        secondWifi = 0L
        secondBle = 0L
        secondReads = 0
        secondMinRead = Int.MAX_VALUE
        secondMaxRead = 0
    }

    private fun add(
        atMs: Long,
        kind: Kind,
        label: String,
        detail: String,
        key: Boolean,
        tag: Tag? = null,
        value: Long = 0L,
        route: String? = null,
    ) {
        seq += 1
        events.addLast(
            Event(
                seq = seq, atMs = atMs, kind = kind, label = label, detail = detail,
                key = key, tag = tag, value = value, route = route,
            )
        )
        // Drops the oldest events to keep at most eventCapacity.
        while (events.size > eventCapacity) events.removeFirst()
    }

    // 记录过程中的任何异常都被吞掉，不影响调用方
    private inline fun guard(block: () -> Unit) {
        try {
            synchronized(lock) { if (ownerIsCurrent()) block() else resetLocked(false) }
        } catch (e: Throwable) {
        }
    }

    // ---- 数据类型 ----

    enum class Kind {
        COMMAND_OUT, COMMAND_IN, SCAN, PHASE, FILE, NETWORK, DATA, STALL, ERROR, NOTE, USER,
    }

    enum class Tag {
        SESSION_START, SESSION_END, FILE_START, W_SENT, LENGTH, FIRST_BYTE, BODY_DONE,
        BODY_ABORTED, COMMITTED, NEGOTIATION_START, NETWORK_REQUESTED, NETWORK_AVAILABLE,
        NETWORK_LOST, SOCKET_CONNECTED, WIFI_CLOSE, STALL, SLOW_WRITE, FAILURE, SCAN, USER_ACTION,
    }

    // What value holds depends on the event: the wait in ms for FIRST_BYTE (-1 when not
    // attributed), the expected bytes for BODY_DONE, the gap in ms for STALL, the write ms for
    // SLOW_WRITE, the index for FILE_START, the attempt for SOCKET_CONNECTED, the advised length
    // for LENGTH, the local bytes for COMMITTED, bytes received for BODY_ABORTED, and the second's
    // bytes for DATA.
    data class Event(
        val seq: Long,
        val atMs: Long,
        val kind: Kind,
        val label: String,
        val detail: String,
        val key: Boolean,
        val tag: Tag? = null,
        val value: Long = 0L,
        val route: String? = null,
    )

    // 链路健康采样。它只作用于链路状态，不参与任何进度推导。
    data class Radio(
        val atMs: Long,
        val rssiDbm: Int?,
        val linkMbps: Int?,
        val rxMbps: Int?,
        val txMbps: Int?,
        val freqMHz: Int?,
        val perfHeld: Boolean?,
        val queuedBytes: Long?,
        val readPendingMs: Long?,
        val appendMs: Long?,
        val receiveBufferBytes: Int?,
        val availableBytes: Int?,
    )

    // Immutable; every change replaces it with a copy. -1 in firstByteAtMs or bodyDoneAtMs means
    // not yet. bodyDoneAtMs is set both on completion and on abort.
    data class CurrentFile(
        val route: String?,
        val index: Int,
        val total: Int,
        val name: String,
        // 目录给的长度
        val catalogBytes: Long,
        // 设备声明的长度
        val declaredBytes: Long,
        val requestOffset: Long,
        val startedAtMs: Long,
        val wireBytes: Long,
        val firstByteAtMs: Long,
        val bodyDoneAtMs: Long,
    ) {
        /**
         * Example: 10,000 declared with an offset of 4,000 gives 6,000. It is 0 when no length was
         * declared or when the offset exceeds the length.
         */
        val expectedWireBytes: Long
            get() = (declaredBytes - requestOffset).coerceAtLeast(0L)
    }

    // 窗口快照。两路字节数组和事件列表都是副本——调用方可以离锁逐个桶地画。
    class Snapshot(
        val originMs: Long,
        val nowMs: Long,
        val bucketMs: Long,
        val firstBucket: Long,
        val wifiBytes: IntArray,
        val bleBytes: IntArray,
        val wifiReads: IntArray,
        val events: List<Event>,
        val radios: List<Radio>,
        val totals: Totals,
        val current: CurrentFile?,
        val sessionRoute: String?,
        val lastWifiDataAtMs: Long,
    ) {
        /**
         * Example: originMs 1,000,000, firstBucket 573 and index 2 give 1,000,000 + 575 × 100 =
         * 1,057,500.
         */
        fun bucketStartMs(index: Int): Long = originMs + (firstBucket + index) * bucketMs
    }

    data class Totals(
        val wifiBytes: Long = 0L,
        val bleBytes: Long = 0L,
        val wifiReads: Long = 0L,
        val peakWifiSecondBytes: Long = 0L,
        val peakBleSecondBytes: Long = 0L,
        val readHistogram: List<Long> = List(READ_SIZE_EDGES.size + 1) { 0L },
        val appendCount: Long = 0L,
        val appendTotalMs: Long = 0L,
        val appendMaxMs: Long = 0L,
        val stallCount: Int = 0,
        val stallTotalMs: Long = 0L,
        val stallMaxMs: Long = 0L,
    )

    companion object {
        // 0.1 秒一格
        const val BUCKET_MS = 100L

        // ≥300ms 没有数据即为一次停顿
        const val STALL_THRESHOLD_MS = 300L

        // 单次写盘 ≥100ms 记为写盘慢
        const val SLOW_WRITE_MS = 100L

        // W 命令早于文件开始超过此值时，不把首包等待归给它
        const val W_ATTRIBUTION_SLACK_MS = 3_000L

        // Caps note messages and printable frame text.
        const val MAX_DETAIL = 240

        const val ROUTE_WIFI = "wifi"
        const val ROUTE_BLE = "ble"

        const val OUTCOME_DONE = "完成"

        // 信号波动 ≥8dB 才记一条
        const val RSSI_CHANGE_DB = 8

        val READ_SIZE_EDGES = listOf(512, 1_024, 2_048, 4_096, 8_192)

        val READ_SIZE_LABELS = listOf("<512B", "512B–1K", "1–2K", "2–4K", "4–8K", "8K 满读")

        // Example: 100 B maps to bin 0, and 512 B maps to bin 1.
        fun readSizeBin(count: Int): Int {
            val bin = READ_SIZE_EDGES.indexOfFirst { count < it }
            return if (bin < 0) READ_SIZE_EDGES.size else bin
        }

        // Commands in these families are logged as key events by default. Some incoming branches
        // in command set key regardless.
        private val KEY_FAMILIES = setOf(
            "WIFIO", "WIFI", "WIFIC", "SHUT", "W", "U", "C", "OFF", "LIST", "DIRS", "ERR", "D",
        )

        private val SCAN_FAMILIES = setOf("LIST", "DIRS", "F", "CNT")

        fun routeName(route: String?): String = when (route) {
            // The trailing space lets callers join the name directly to the following text.
            ROUTE_WIFI -> "Wi-Fi "
            ROUTE_BLE -> "蓝牙 "
            else -> ""
        }

        // Bands by frequency: below 3,000 MHz is 2.4 GHz, below 5,925 MHz is 5 GHz, and anything
        // higher is 6 GHz.
        fun band(freqMHz: Int?): String = when {
            freqMHz == null -> "频段未知"
            freqMHz < 3_000 -> "2.4GHz（$freqMHz MHz）"
            freqMHz < 5_925 -> "5GHz（$freqMHz MHz）"
            else -> "6GHz（$freqMHz MHz）"
        }

        // 含凭据的帧交给脱敏器；含不可打印字节的帧按十六进制显示前 24 个字节。
        fun frameText(bytes: ByteArray): String {
            if (bytes.isEmpty()) return "(空帧)"
            val text = bytes.toString(Charsets.UTF_8)
            return if ("&SK&" in text || text.startsWith("SK&") ||
                text.startsWith("APP&CPW&TOKEN&") || text.startsWith("YJJ_DEV&WIFI&") ||
                text.startsWith("MCU&WIFI&")
            ) {
                BleProtocolLogSanitizer.sanitize(bytes).text
            } else if (bytes.all { it.toInt() and 0xFF in 0x20..0x7E }) {
                text.take(MAX_DETAIL)
            } else {
                // Shows the total length and the first 24 bytes, plus an ellipsis when the frame
                // is longer.
                val hex = bytes.take(24).joinToString(" ") { "%02X".format(it) }
                "HEX[${bytes.size}] $hex${if (bytes.size > 24) " …" else ""}"
            }
        }

        // Uses binary units; for example, 1,536 shows as "1.5 KB".
        fun formatBytes(bytes: Long): String = when {
            bytes >= 1_048_576 -> String.format(Locale.US, "%.2f MB", bytes / 1_048_576.0)
            bytes >= 1_024 -> String.format(Locale.US, "%.1f KB", bytes / 1_024.0)
            else -> "$bytes B"
        }

        // Anything below 1 MB/s is shown in KB/s, so 0 shows as "0.0 KB/s".
        fun formatSpeed(bytesPerSec: Long): String =
            if (bytesPerSec >= 1_048_576) {
                String.format(Locale.US, "%.2f MB/s", bytesPerSec / 1_048_576.0)
            } else {
                String.format(Locale.US, "%.1f KB/s", bytesPerSec / 1_024.0)
            }

        // Example: 75,300 shows as "1:15", 1,240 as "1.2s", and 900 as "900ms".
        fun formatMs(ms: Long): String = when {
            ms >= 60_000 -> String.format(Locale.US, "%d:%02d", ms / 60_000, (ms / 1_000) % 60)
            ms >= 1_000 -> String.format(Locale.US, "%.1fs", ms / 1_000.0)
            else -> "${ms}ms"
        }

        // Uses the step field first, then state, then the lowercased event name, each cut to 14
        // characters.
        private fun shortStep(fields: Map<String, Any?>, event: String): String =
            (fields["step"] ?: fields["state"])?.toString()?.take(14)
                ?: event.lowercase(Locale.ROOT).take(14)

        // A missing value or a value that is not a Number gives null, which Radio keeps as
        // unknown.
        private fun Map<String, Any?>.int(key: String): Int? = (this[key] as? Number)?.toInt()

        private fun Map<String, Any?>.long(key: String): Long? = (this[key] as? Number)?.toLong()

    }
}
