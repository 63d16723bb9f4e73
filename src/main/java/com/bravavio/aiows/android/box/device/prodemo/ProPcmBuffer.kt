/*
 * Buffers 16-bit PCM chunks for one live session at a time, with every public method holding the
 * instance lock. open hands out a Lease and wipes any earlier session. offer, drain, stats and
 * advanceEpoch act only while that exact Lease object is active, so a stale lease gets false or
 * null. Producers offer chunks with rising sequence numbers, consumers drain bytes from the head
 * in arrival order, and overflow evicts the oldest data.
 */
package com.bravavio.aiows.android.box.device.prodemo

/** Bounded, thread-safe 16-bit PCM buffer with a simple epoch lease. */
class ProPcmBuffer(private val capacityBytes: Int = 32_000) {
    /**
     * Even sizes keep chunks and drains on whole 16-bit samples.
     */
    init { require(capacityBytes in 2..320_000 && capacityBytes % 2 == 0) }

    class Lease internal constructor(
        val scope: ProLiveScope,
        audioEpoch: String,
    ) {
        var audioEpoch: String = audioEpoch
            internal set
    }

    private val chunks = ArrayDeque<ByteArray>()
    private var headOffset = 0
    private var queuedBytes = 0
    private var lastSequence = -1L
    private var discardedBytes = 0L
    private var sequenceGaps = 0L
    private var active: Lease? = null

    @Synchronized
    fun open(scope: ProLiveScope, audioEpoch: String): Lease {
        require(audioEpoch.isNotBlank() && audioEpoch.length <= 128)
        // Closing first zeroes old audio and resets the counters, so the new lease starts empty.
        close()
        return Lease(scope, audioEpoch).also { active = it }
    }

    @Synchronized
    fun advanceEpoch(lease: Lease, scope: ProLiveScope, audioEpoch: String): Boolean {
        if (active !== lease || lease.scope != scope || audioEpoch.isBlank() ||
            audioEpoch.length > 128
        ) {
            return false
        }
        lease.audioEpoch = audioEpoch
        return true
    }

    @Synchronized
    fun close() {
        active = null
        for (chunk in chunks) {
            chunk.fill(0)
        }
        chunks.clear()
        headOffset = 0
        queuedBytes = 0
        lastSequence = -1L
        discardedBytes = 0L
        sequenceGaps = 0L
    }

    @Synchronized
    fun offer(lease: Lease, sequence: Long, pcm: ByteArray): Boolean {
        if (active !== lease || sequence < 0L || sequence <= lastSequence || pcm.isEmpty() ||
            pcm.size % 2 != 0 || pcm.size > minOf(32_000, capacityBytes)
        ) {
            return false
        }
        // Counts skipped numbers: a last sequence of 5 followed by 9 adds 3 gaps, and the first
        // offer after open adds none.
        if (lastSequence >= 0L && sequence - lastSequence > 1L) {
            sequenceGaps += sequence - lastSequence - 1L
        }
        lastSequence = sequence
        // Evicts whole oldest chunks, even partly drained ones. With 26,000 bytes queued in
        // 10,000-byte chunks at headOffset 4,000, an 8,000-byte offer into 32,000 drops 6,000
        // bytes and leaves 28,000. The size check above makes the loop end before the deque runs
        // empty.
        while (queuedBytes + pcm.size > capacityBytes) {
            val oldest = chunks.removeFirst()
            val remaining = oldest.size - headOffset
            queuedBytes -= remaining
            discardedBytes += remaining
            oldest.fill(0)
            headOffset = 0
        }
        chunks.addLast(pcm.copyOf())
        queuedBytes += pcm.size
        return true
    }

    @Synchronized
    fun drain(lease: Lease, maxBytes: Int): ByteArray? {
        require(maxBytes in 2..32_000 && maxBytes % 2 == 0)
        if (active !== lease || queuedBytes == 0) return null
        val out = ByteArray(minOf(maxBytes, queuedBytes))
        var written = 0
        while (written < out.size) {
            val chunk = chunks.first()
            // Copies at most the rest of the head chunk. Draining 4,000 bytes from chunks of 3,000
            // and 5,000 removes the first chunk and leaves headOffset at 1,000.
            val copied = minOf(chunk.size - headOffset, out.size - written)
            chunk.copyInto(out, written, headOffset, headOffset + copied)
            chunk.fill(0, headOffset, headOffset + copied)
            headOffset += copied
            queuedBytes -= copied
            written += copied
            if (headOffset == chunk.size) {
                chunks.removeFirst()
                headOffset = 0
            }
        }
        return out
    }

    @Synchronized
    fun isCurrent(lease: Lease): Boolean = active === lease

    @Synchronized
    fun stats(lease: Lease): ProPcmBufferStats? =
        if (active === lease) {
            ProPcmBufferStats(queuedBytes, discardedBytes, sequenceGaps)
        } else {
            null
        }
}
