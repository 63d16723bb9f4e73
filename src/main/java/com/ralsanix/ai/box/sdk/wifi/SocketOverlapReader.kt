/*
 * Reads chunks and compares them byte by byte with an expected array, returning a Result for a
 * timeout, end of stream, a mismatch or a found end marker. Each chunk goes with the held bytes to
 * EndMarkerScanner.step, and its writableLen limits how many bytes are compared.
 */
package com.ralsanix.ai.box.sdk.wifi

import java.io.IOException
import java.io.PushbackInputStream
import java.net.SocketTimeoutException
import kotlin.math.min

/** 逐字节校验 [expected] 的字节流消费器：读超时或流结束即停，遇到结束标记提前返回。 [read] 为底层读。 */
object SocketOverlapReader {
    sealed class Result {
        data class Verified(val received: Int, val ended: Boolean) : Result()
        data class Incomplete(val received: Int) : Result()
        data class Mismatch(val index: Int) : Result()
    }

    @Throws(IOException::class)
    fun read(
        expected: ByteArray,
        input: PushbackInputStream,
        read: (ByteArray) -> Int = { input.read(it) },
    ): Result {
        val endPattern = byteArrayOf(
            0xBA.toByte(), 0x5A.toByte(), 0x02.toByte(), 0x8F.toByte(), 0x04.toByte(),
        )
        var held = ByteArray(0)
        var received = 0
        while (received < expected.size) {
            // The request is the remaining expected bytes plus five (the pattern length), capped
            // at 8192. For example, 10 remaining bytes gives a 15-byte buffer.
            val buf = ByteArray(min(8192, expected.size - received + 5))
            val n = try {
                read(buf)
            } catch (e: SocketTimeoutException) {
                return Result.Incomplete(received)
            }
            // A count of -1 at end of stream, or 0, stops with the bytes verified so far.
            if (n <= 0) return Result.Incomplete(received)
            val step = EndMarkerScanner.step(held, buf, n, endPattern)
            val limit = min(step.writableLen, expected.size - received)
            for (i in 0 until limit) {
                // The mismatch index is absolute within expected.
                if (step.source[i] != expected[received + i]) return Result.Mismatch(received + i)
            }
            received += limit
            if (received == expected.size) {
                // 多读到的字节退回输入流，留给后续读取
                val tail = step.source.copyOfRange(limit, step.source.size)
                if (tail.isNotEmpty()) input.unread(tail)
                return Result.Verified(received, false)
            }
            // A marker hit before expected fills still counts as Verified, with ended set to true.
            if (step.hit) return Result.Verified(received, true)
            held = step.newHeld
        }
        return Result.Verified(received, false)
    }
}
