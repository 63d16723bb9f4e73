/*
 * Serializes a prepare Entry to a small JSON record and parses it back, binding each record to a
 * scope string and a region. The scope joins SHA-256 hex digests of the normalized backend origin,
 * the owner uid and the device id. The region comes from homeRegion, which reads a claim from an
 * ID token payload. decode throws, rather than returning null, when schema, scope or region do not
 * match what the caller passes.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonNull
import com.google.gson.JsonObject

import java.net.URI
import java.security.MessageDigest
import java.util.Base64

internal object ProPrepareJournalCodec {
    private val regions = setOf("unknown", "cn-sg", "global-uk")

    private fun hash(raw: String) =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Lowercases scheme and host and drops an explicit default port, so spellings that differ only
     * in those ways hash to the same origin. User info or a non-HTTP scheme makes check throw.
     */
    private fun origin(base: String): String {
        val uri = URI(base)
        val scheme = uri.scheme?.lowercase()
        check(scheme in setOf("http", "https") && uri.host != null && uri.userInfo == null)
        val port = uri.port
            .takeUnless { it == -1 || it == 443 && scheme == "https" || it == 80 && scheme == "http" }
        return "$scheme://${uri.host.lowercase()}${port?.let { ":$it" }.orEmpty()}"
    }

    /** Prefix derived from the backend origin and the owner uid. */
    fun ownerPrefix(base: String, ownerUid: String): String {
        require(ownerUid.isNotBlank())
        // The NUL separator keeps origin and uid from running together; the result is 64 hex
        // digits plus an underscore.
        return "${hash("${origin(base)}\u0000$ownerUid")}_"
    }

    fun scope(base: String, ownerUid: String, deviceId: Int): String {
        require(deviceId > 0)
        // Every scope for one owner and origin therefore starts with the same 65 characters.
        return ownerPrefix(base, ownerUid) + hash(deviceId.toString())
    }

    /** Reads the home region claim from the token payload; anything unusable yields "unknown". */
    fun homeRegion(idToken: String, ownerUid: String): String =
        runCatching {
            // Any failure in these steps, including bad Base64 or JSON, is caught and ends as
            // "unknown".
            require(idToken.length <= 32_768)
            val parts = idToken.split('.')
            require(parts.size == 3)
            val payline = Base64.getUrlDecoder().decode(parts[1])
            require(payline.size <= 8_192)
            ProLiveWire.json(payline.toString(Charsets.UTF_8))
        }.getOrNull()?.let { claims ->
            val sub = ProLiveWire.string(claims, "sub")
            // A sub naming another user discards the claim; a token without sub is still accepted.
            if (sub != null && sub != ownerUid) return@let "unknown"
            ProLiveWire.string(claims, "hr")?.takeIf { it in regions && it != "unknown" } ?: "unknown"
        } ?: "unknown"

    fun encode(entry: ProPrepareJournal.Entry, scope: String, region: String = "unknown"): String =
        JsonObject().apply {
            check(region in regions)
            addProperty("schema", 1)
            addProperty("scope", scope)
            addProperty("region", region)
            addProperty("request_id", ProLiveWire.uuid(entry.requestId))
            // Only stream mode with a valid source and target pair is written. Target and
            // meeting_id become explicit JSON null when absent, while a null source is omitted;
            // decode checks each key in that form.
            check(entry.mode == "stream" && ProTranslationLanguages.valid(entry.source, entry.target))
            addProperty("mode", entry.mode)
            entry.target?.let { addProperty("target", it) } ?: add("target", JsonNull.INSTANCE)
            entry.source?.let { addProperty("source", it) }
            entry.meetingId?.let { addProperty("meeting_id", ProLiveWire.uuid(it)) }
                ?: add("meeting_id", JsonNull.INSTANCE)
        }.toString()

    fun region(raw: String): String =
        requireNotNull(ProLiveWire.string(ProLiveWire.json(raw), "region")).also { check(it in regions) }

    fun decode(raw: String, scope: String, region: String = "unknown"): ProPrepareJournal.Entry {
        // Caps input size before any parsing.
        require(raw.length <= 1_024)
        val json = ProLiveWire.json(raw)
        check(ProLiveWire.integer(json, "schema") == 1L && ProLiveWire.string(json, "scope") == scope)
        val storedRegion = region(raw)
        // "unknown" on either side matches anything. Otherwise the stored and requested regions
        // must be equal, so a record saved under one known region fails to load under another.
        check(region in regions && (storedRegion == "unknown" || region == "unknown" || storedRegion == region))
        val mode = ProLiveWire.string(json, "mode")
        val target = ProLiveWire.string(json, "target")
        val source = ProLiveWire.string(json, "source")
        check(mode == "stream" && (json["source"] == null || source != null))
        check(json["target"].isJsonNull || target != null)
        check(ProTranslationLanguages.valid(source, target))
        return ProPrepareJournal.Entry(
            ProLiveWire.uuid(ProLiveWire.string(json, "request_id")),
            mode,
            target,
            if (json["meeting_id"].isJsonNull) null else ProLiveWire.uuid(ProLiveWire.string(json, "meeting_id")),
            source,
        )
    }
}
