package com.bravavio.aiows.android.common.alibaba

interface SpeechActivityDetector {
    /** Detected speech milliseconds; `null` when unsupported. */
    fun speechMs(): Long?

    /** Total PCM milliseconds observed; `null` when unsupported. */
    fun observedMs(): Long? = null

    /**
     * [len] limits how many leading bytes of [pcm] are read, defaulting to the whole array.
     */
    fun accept(pcm: ByteArray, len: Int = pcm.size)

    /**
     * Optional hook for flushing buffered state; the default does nothing.
     */
    fun finish() {}

    fun close()
}
