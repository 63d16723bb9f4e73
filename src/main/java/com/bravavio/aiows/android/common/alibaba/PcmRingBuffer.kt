package com.bravavio.aiows.android.common.alibaba

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Thread-safe PCM ring buffer for audio frames.
 * Stores the most recent ~30s of 20ms frames (~1500 frames) by default.
 */
class PcmRingBuffer(
    maxDurationMs: Int = 30_000,
    frameDurationMs: Int = 20,
) {
    /**
     * With the defaults, 30000 / 20 gives 1500 frames.
     */
    private val maxFrames = maxDurationMs / frameDurationMs
    private var droppedFrames = 0

    private val buffer = ArrayDeque<ByteArray>(maxFrames)
    private val lock = ReentrantLock()

    /** Store a frame. If buffer is full, drop the oldest frame and track the drop. */
    fun write(frame: ByteArray) = lock.withLock {
        // Full buffer evicts the oldest frame, so memory stays bounded and the newest audio is
        // kept.
        if (buffer.size >= maxFrames) {
            buffer.removeFirst()
            droppedFrames++
        }
        // Copied so the caller may reuse its frame array after writing.
        buffer.addLast(frame.copyOf())
    }

    /** Drain all buffered frames in order. Clears the buffer and drop counter. */
    fun drainAll(): List<ByteArray> = lock.withLock {
        // Snapshot and clear under one lock, so no frame written meanwhile is lost or returned
        // twice.
        val all = buffer.toList()
        buffer.clear()
        droppedFrames = 0
        all
    }

    /** Current number of buffered frames. */
    fun size(): Int = lock.withLock { buffer.size }

    /** Total bytes in buffer. */
    fun bufferedBytes(): Long = lock.withLock {
        buffer.sumOf { it.size.toLong() }
    }

    /** Total frames dropped since last drain or clear. */
    fun droppedFrames(): Int = lock.withLock { droppedFrames }

    /** Clear buffer without returning frames. */
    fun clear() = lock.withLock {
        buffer.clear()
        droppedFrames = 0
    }
}
