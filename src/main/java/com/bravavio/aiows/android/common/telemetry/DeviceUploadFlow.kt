/*
 * Derives deterministic correlation ids as version 5 name-based UUIDs over a fixed namespace.
 * Separate stages can then recompute the same id from the same inputs without sharing state, and
 * card and bond only build the seed string.
 */
package com.bravavio.aiows.android.common.telemetry

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * 上传链路关联 id。
 *
 * 由输入稳定算出，各阶段可独立算出同一个 id。
 */
object DeviceUploadFlow {

    /**
     * 上传卡片 id。 由 [userId] 和三段式的 [deviceFileKey] 算出。
     */
    fun card(userId: String, deviceFileKey: String): String {
        val parts = deviceFileKey.split('/', limit = 3)
        // Fewer than three segments throws. With limit 3 the last segment keeps any extra slashes,
        // so " AbC/x/y/z" gives the seed part "abc/x/y/z".
        require(parts.size == 3)
        // 第 0 段去空白并转小写，其余两段原样保留
        val burnt = "${parts[0].trim().lowercase()}/${parts[1]}/${parts[2]}"
        return uuid("device-file|$userId|$burnt")
    }

    /** 关联 id。 */
    fun bond(userId: String, mac: String, sessionKey: String): String {
        val macNorm = (mac.trim().lowercase())
        val seed = ("$userId|$macNorm|$sessionKey")
        return uuid(seed)
    }

    // 用固定前缀 + name-based UUID(v5) 生成稳定的标识符。输入相同, 输出永远相同。
    private fun uuid(name: String): String {
        val ns = ByteBuffer.allocate(16).putLong(namespace.mostSignificantBits)
            .putLong(namespace.leastSignificantBits).array()
        val sha1 = MessageDigest.getInstance("SHA-1")
        sha1.update(ns)
        sha1.update(name.toByteArray(Charsets.UTF_8))
        val digest = sha1.digest()
        // Byte 6 gets version nibble 5 and byte 8 gets the variant bits 10. Only the first 16 of
        // the 20 digest bytes become the UUID.
        digest[6] = ((digest[6].toInt() and 0x0F) or 0x50).toByte()
        digest[8] = ((digest[8].toInt() and 0x3F) or 0x80).toByte()
        val bb = ByteBuffer.wrap(digest)
        return (UUID(bb.long, bb.long).toString())
    }

    private val namespace = UUID.fromString("8f3a1d6c-7b24-4e59-9c81-2d0b5e6f4a17")
}
