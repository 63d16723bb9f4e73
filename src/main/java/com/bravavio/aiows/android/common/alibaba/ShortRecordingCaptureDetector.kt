/*
 * Wraps another speech detector and forwards PCM only while the running total stays within 960,000
 * bytes, which is 30 s at 32 bytes per ms. Past that limit it closes the delegate and reports no
 * measurements.
 */
package com.bravavio.aiows.android.common.alibaba

class ShortRecordingCaptureDetector(
    private val delegate: SpeechActivityDetector,
) : SpeechActivityDetector {
    private var bytes = 0L
    @Volatile
    private var outsideWindow = false
    private var closed = false

    override fun accept(pcm: ByteArray, len: Int) {
        if (outsideWindow) return
        val size = minOf(len, pcm.size).coerceAtLeast(0).toLong()
        // Stop forwarding once the total would exceed 960,000 bytes.
        if (size > 960_000L - bytes) {
            outsideWindow = true
            close()
            return
        }
        bytes += size
        delegate.accept(pcm, size.toInt())
    }

    /**
     * Returns null once the limit is crossed, even though the delegate measured the earlier audio.
     */
    override fun speechMs(): Long? = if (outsideWindow) null else delegate.speechMs()

    override fun observedMs(): Long? = if (outsideWindow) null else delegate.observedMs()

    override fun finish() {
        if (!outsideWindow) delegate.finish()
    }

    override fun close() {
        // The closed flag makes close idempotent, since accept may already have closed the
        // delegate.
        if (closed) return
        closed = true
        delegate.close()
    }
}
