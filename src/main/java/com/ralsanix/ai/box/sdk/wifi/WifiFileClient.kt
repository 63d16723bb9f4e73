/*
 * Connects to the box over TCP, reads frames in a loop, and passes each frame whose checksum
 * matches to the caller's callback. receive runs on the IO dispatcher until the stream ends. Every
 * read goes through readFullyOrBreak, so an end of stream at any point returns normally while I/O
 * errors propagate. The socket is closed on both paths.
 */
package com.ralsanix.ai.box.sdk.wifi

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文件 TCP 客户端。协议：[length_high(1B)][length_low(1B)][chunk_id_hi(1B)][chunk_id_lo(1B)][data][checksum(3B)]
 *   checksum = sum(data) & 0xffffff；非法帧直接丢弃。
 */
class WifiFileClient(
    private val scope: CoroutineScope,
    private val host: String = DeviceWifiAddress.host("192.168.200.1"),
    private val port: Int = DeviceWifiAddress.port(8475),
) {

    /**
     * onChunk runs on the IO dispatcher once per valid frame, in arrival order. Chunk ids are not
     * checked for order or duplicates.
     */
    suspend fun receive(onChunk: (chunkId: Int, data: ByteArray) -> Unit) {
        withContext(Dispatchers.IO) {
            val sock = Socket().also {
                BoxHotspotNetwork.bindSocket(it)
                // The socket goes to BoxHotspotNetwork.bindSocket before connecting, with a
                // 5-second connect timeout.
                it.connect(InetSocketAddress(host, port), 5_000)
                it.tcpNoDelay = true
                it.keepAlive = true
            }

            val input = sock.getInputStream()
            try {
                while (true) {
                    val headHi = ByteArray(2)
                    if (readFullyOrBreak(input, headHi) < 0) return@withContext
                    val frameLen = (headHi[0].toInt() and 0xFF shl 8) or (headHi[1].toInt() and 0xFF)

                    val idBuf = ByteArray(2)
                    if (readFullyOrBreak(input, idBuf) < 0) return@withContext
                    val chunkId = (idBuf[0].toInt() and 0xFF shl 8) or (idBuf[1].toInt() and 0xFF)

                    // The length counts the 2 id bytes plus the data, so a header of 00 05 gives 3
                    // payload bytes. A payload of zero bytes still consumes its checksum, but a
                    // length below 2 does not.
                    val payloadLen = frameLen - 2
                    if (payloadLen <= 0) {
                        if (payloadLen == 0 && readFullyOrBreak(input, ByteArray(3)) < 0) return@withContext
                        continue
                    }
                    val payload = ByteArray(payloadLen)
                    if (readFullyOrBreak(input, payload) < 0) return@withContext

                    val csBuf = ByteArray(3)
                    if (readFullyOrBreak(input, csBuf) < 0) return@withContext
                    var sum = 0L
                    // The unsigned bytes are summed and kept to 24 bits, then compared with the
                    // big-endian checksum: data FF 01 sums to 0x100, which matches 00 01 00.
                    for (b in payload) sum = (sum + (b.toInt() and 0xFF)) and 0xFFFFFF
                    val expected = ((csBuf[0].toLong() and 0xFF) shl 16) or
                        ((csBuf[1].toLong() and 0xFF) shl 8) or (csBuf[2].toLong() and 0xFF)
                    // checksum 不匹配的帧直接丢弃，继续读取下一帧
                    if (sum == expected) {
                        onChunk(chunkId, payload)
                    }
                }
            } finally {
                runCatching { input.close() }
                runCatching { sock.close() }
            }
        }
    }
}
