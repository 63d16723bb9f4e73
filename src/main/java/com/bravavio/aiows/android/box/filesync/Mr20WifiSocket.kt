/*
 * Abstracts a readable byte source with a settable read timeout, optional diagnostic fields and
 * close.
 */
package com.bravavio.aiows.android.box.filesync

interface Mr20WifiSocket : AutoCloseable {
    fun setReadTimeoutMs(timeoutMs: Int)
    fun read(buffer: ByteArray): Int
    fun diagnosticFields(): Map<String, Any?> = emptyMap()
    override fun close()
}
