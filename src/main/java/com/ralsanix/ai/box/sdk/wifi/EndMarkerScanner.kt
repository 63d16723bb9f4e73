package com.ralsanix.ai.box.sdk.wifi

/**
 * 在字节流中扫描结束标记的纯函数工具,支持标记被切在两个 chunk 之间的情况。
 */
object EndMarkerScanner {

    /** 在 [data] 里找 [marker] 首次出现,无命中返回 -1。假定 marker 非空。 */
    fun indexOf(data: ByteArray, marker: ByteArray): Int = indexOf(data, marker, data.size)

    /** 只在 [data] 的前 [length] 字节内找 [marker] 首次出现。 */
    fun indexOf(data: ByteArray, marker: ByteArray, length: Int): Int {
        val total = length.coerceAtMost(data.size)
        // Example: with 10 usable bytes and a 4-byte marker, the last start index is 6; a negative
        // limit means the marker cannot fit.
        val limit = total - marker.size
        if (limit < 0) return -1
        for (i in 0..limit) {
            var ok = true
            for (j in marker.indices) {
                if (data[i + j] != marker[j]) {
                    ok = false
                    break
                }
            }
            if (ok) return i
        }
        return -1
    }

    /**
     * 判定 [data](前 [length] 字节)是否以完整 [marker] 打头:是则返回 marker 长度;
     * 已与 marker 前缀不符返回 0;字节不足、尚无法判定时返回 null。
     */
    fun leadingDuplicateMarkerLength(data: ByteArray, length: Int, marker: ByteArray): Int? {
        val cap = length.coerceAtMost(data.size)
        for (i in 0 until minOf(cap, marker.size)) {
            // Only the first min(cap, marker.size) bytes are compared, so one mismatch is enough
            // to decide 0.
            if (data[i] != marker[i]) return 0
        }
        return if (cap >= marker.size) marker.size else null
    }

    /**
     * 返回 [tail] 之后还需出现的 [marker] 剩余部分:
     * tail 以完整 marker 打头时返回空;tail 是 marker 的严格前缀时返回缺少的后半段;
     * 其余情况返回完整 marker 的副本。
     */
    fun duplicateRemainderAfterEnd(tail: ByteArray, marker: ByteArray): ByteArray =
        if (tail.size >= marker.size) {
            if (indexOf(tail, marker) == 0) ByteArray(0) else marker.copyOf()
        } else if (tail.indices.all { tail[it] == marker[it] }) {
            marker.copyOfRange(tail.size, marker.size)
        } else {
            marker.copyOf()
        }

    /**
     * 跨 chunk 流式扫描一步的结果。
     *
     * @property source 本步的完整缓冲(`held+chunk`)。
     * @property writableLen [source] 前多少字节可安全写出(不含可能属于 marker 的尾部字节)。
     * @property newHeld 留给下一步的尾部字节(可能是 marker 前缀)。
     * @property hitIndex [source] 内 marker 起点索引;-1 表示本步未命中。
     */
    class ScanStep(
        val source: ByteArray,
        val writableLen: Int,
        val newHeld: ByteArray,
        val hitIndex: Int,
    ) {
        val hit: Boolean get() = hitIndex >= 0

        /** 本步可写字节(`source[0, writableLen)`)。 */
        val writable: ByteArray get() = source.copyOfRange(0, writableLen)
    }

    /**
     * 推进一个 chunk 的扫描。[held] 是上一步留下的尾部字节(初始空),[chunk] 的前
     * [chunkLen] 字节参与本步。
     *
     * marker 可能被切在 chunk 边界,因此每步都把 held 与 chunk 拼起来一起扫描;
     * 调用方须把返回的 [ScanStep.newHeld] 传入下一步。本函数本身无状态。
     */
    fun step(held: ByteArray, chunk: ByteArray, chunkLen: Int, marker: ByteArray): ScanStep {
        // held goes first so that a marker split across the boundary appears contiguous in source.
        val source = ByteArray(held.size + chunkLen)
        held.copyInto(source, 0, 0, held.size)
        chunk.copyInto(source, held.size, 0, chunkLen)

        val hit = indexOf(source, marker)
        if (hit >= 0) {
            // Bytes from the marker onward are neither written nor held, so anything after the
            // marker in this chunk is dropped.
            return ScanStep(source, hit, EMPTY, hit)
        }
        // Holds back marker.size - 1 bytes, the longest tail that could still start a marker.
        // Example: 10 bytes and a 4-byte marker give 7 writable bytes and 3 held.
        val writableLen = source.size - (marker.size - 1)
        return if (writableLen > 0) {
            ScanStep(source, writableLen, source.copyOfRange(writableLen, source.size), -1)
        } else {
            // 整段都还可能是 marker 前缀,缓冲,暂不写。
            ScanStep(source, 0, source, -1)
        }
    }

    private val EMPTY = ByteArray(0)
}
