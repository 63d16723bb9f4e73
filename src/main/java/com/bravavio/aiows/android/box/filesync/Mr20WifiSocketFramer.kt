/*
 * Splits an incoming byte stream into exactly authoritativeLength body bytes followed by a fixed
 * footer marker. It checks the footer byte by byte as chunks arrive. accept is fed chunks in order
 * and keeps running counts of body and marker bytes, and eof then judges the stream by body length
 * alone. Any error sets a sticky failed flag that rejects all later chunks.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20WifiSocketFramer(
    private val authoritativeLength: Long,
) {
    var bodyBytes: Long = 0L
        private set
    var markerBytes: Int = 0
        private set
    var failed: Boolean = false
        private set

    init {
        require(authoritativeLength > 0L)
    }

    val bodyComplete: Boolean
        get() = bodyBytes == authoritativeLength

    fun accept(chunk: ByteArray): Mr20WifiSocketFrameResult {
        if (failed) return Mr20WifiSocketFrameResult.Failed("socket framer already failed")
        if (chunk.isEmpty()) return fail("empty socket chunk")

        // Example: with a length of 10, 8 bytes already taken and a 5-byte chunk, 2 bytes go to
        // the body. The other 3 must equal the first 3 marker bytes, and markerCompleted stays
        // false until 2 more matching bytes arrive.
        val remainingBody = authoritativeLength - bodyBytes
        // The minimum is never above chunk.size, so toInt cannot overflow.
        val bodyChunkBytes = minOf(remainingBody, chunk.size.toLong()).toInt()
        val body = if (bodyChunkBytes == 0) {
            EMPTY_BYTES
        } else {
            chunk.copyOfRange(0, bodyChunkBytes)
        }
        bodyBytes += bodyChunkBytes.toLong()

        // Bytes past the exact body must match the footer marker, possibly split across chunks.
        if (bodyChunkBytes < chunk.size) {
            val marker = chunk.copyOfRange(bodyChunkBytes, chunk.size)
            // This check runs before the comparison, so bytes arriving after a full marker, or
            // more bytes than the marker has left, fail here instead of indexing past the marker.
            if (markerBytes + marker.size > END_MARKER.size) {
                return fail("socket bytes exceed exact body and footer")
            }
            marker.forEachIndexed { index, byte ->
                if (byte != END_MARKER[markerBytes + index]) {
                    return fail("unexpected socket bytes after exact body")
                }
            }
            markerBytes += marker.size
        }
        return Mr20WifiSocketFrameResult.Accepted(
            body = body,
            markerCompleted = markerBytes == END_MARKER.size,
        )
    }

    /**
     * Only the body count decides the result, so a missing or partial marker still yields
     * ACCEPTED, while a short body also marks the framer failed.
     */
    fun eof(): Mr20WifiEventResult =
        if (bodyBytes == authoritativeLength && !failed) {
            Mr20WifiEventResult.ACCEPTED
        } else {
            failed = true
            Mr20WifiEventResult.FAILED
        }

    private fun fail(reason: String): Mr20WifiSocketFrameResult.Failed {
        failed = true
        return Mr20WifiSocketFrameResult.Failed(reason)
    }

    companion object {
        val END_MARKER = byteArrayOf(
            0xBA.toByte(),
            0x5A,
            0x02,
            0x8F.toByte(),
            0x04,
        )
        private val EMPTY_BYTES = ByteArray(0)
    }
}
