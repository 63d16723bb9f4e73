/*
 * Fills a buffer from a stream, sending each read through one shared rate limiter.
 */
package com.ralsanix.ai.box.sdk.wifi

import java.io.InputStream

private val wifiFileReadRateLimit = WifiReadRateLimit()

/** 读满 buf 时返回读取的字节数；流结束时返回 -1。 */
internal suspend fun readFullyOrBreak(stream: InputStream, buf: ByteArray): Int {
    var off = 0
    // Short reads loop until the buffer is full; -1 drops any bytes already read.
    while (off < buf.size) {
        val n = wifiFileReadRateLimit.read { stream.read(buf, off, buf.size - off) }
        if (n < 0) return -1
        off += n
    }
    return off
}
