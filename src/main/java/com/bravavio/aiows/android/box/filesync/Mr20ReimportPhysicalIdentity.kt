/*
 * Derives reimport identifiers: JSON canonical strings for a session's file keys or an owned
 * device, a hex SHA-256 of such a string, and a name-based UUID locator per request.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.GsonBuilder
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

object Mr20ReimportPhysicalIdentity {
    fun canonical(userId: String, mac: String, session: String, keys: List<String>): String {
        // Keys must be unique; each must also contain a slash, checked per key below.
        require(userId.isNotBlank() && keys.isNotEmpty() && keys.distinct().size == keys.size)
        // Only the text before the first slash and the MAC are trimmed and lowercased, and sorting
        // removes input order, so [B/x, a/y] becomes [a/y, b/x].
        return GsonBuilder().disableHtmlEscaping().create().toJson(
            listOf("recording-source-v1", userId, 3, mac.trim().lowercase(),
                session, keys.map { require('/' in it); "${it.substringBefore('/').trim().lowercase()}/${it.substringAfter('/')}" }.sorted()),
        )
    }

    fun deploymentRegion(api: String): String? =
        when (URI(api).host?.lowercase()) {
            "api.service.example" -> "cn-sg"
            "api-global.service.example" -> "global-uk"
            else -> null
        }

    fun deviceSourceCanonical(userId: String, region: String, mac: String): String {
        // Accepts only the two regions deploymentRegion can return.
        require(userId.isNotBlank() && region in setOf("cn-sg", "global-uk"))
        return GsonBuilder().disableHtmlEscaping().create().toJson(
            listOf("owned-device-source-v1", userId, region, 3, mac.trim().lowercase()),
        )
    }

    fun instanceLocator(userId: String, mac: String, session: String, requestId: String): String {
        val namespace: UUID = UUID.fromString("8f3a1d6c-7b24-4e59-9c81-2d0b5e6f4a17")
        // requestId must parse as a UUID and is re-rendered in lowercase, so case variants give
        // the same locator.
        val name = "reimport|$userId|${mac.trim().lowercase()}|$session|${UUID.fromString(requestId)}"
        val digest = MessageDigest.getInstance("SHA-1").apply {
            update(ByteBuffer.allocate(16).putLong(namespace.mostSignificantBits).putLong(namespace.leastSignificantBits).array())
            update(name.toByteArray())
        }.digest()
        // Forces version 5 and variant bits 10, building the UUID from the first 16 of the 20
        // digest bytes.
        digest[6] = ((digest[6].toInt() and 0x0F) or 0x50).toByte()
        digest[8] = ((digest[8].toInt() and 0x3F) or 0x80).toByte()
        val bits = ByteBuffer.wrap(digest)
        return UUID(bits.long, bits.long).toString()
    }

    fun hash(userId: String, request: RecordingSessionRequest): String =
        hash(canonical(userId, request.deviceMac, request.sessionKey, request.segments.map { it.deviceFileKey }))

    /**
     * Lowercase hex, two digits per byte, 64 characters.
     */
    fun hash(canonical: String): String =
        MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
}
