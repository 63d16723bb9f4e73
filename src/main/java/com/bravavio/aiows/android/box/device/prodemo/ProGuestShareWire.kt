/*
 * Turns server JSON into meeting capabilities and guest share grants, with every rule enforced
 * through check, so any mismatch throws IllegalStateException instead of returning partial data.
 * grants runs grant on each array element against one meeting's two ids and the pinned API base.
 * All three parsers use boolean for flag fields.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import java.net.URI
import java.time.Duration
import java.time.Instant

object ProGuestShareWire {
    fun capabilities(data: JsonObject): ProMeetingCapabilities {
        // These settings must equal fixed values (604800 and 900 seconds, default audio true), or
        // the payload is rejected.
        check(ProLiveWire.integer(data, "guest_ttl_seconds") == 604800L)
        check(boolean(data, "guest_default_allow_audio"))
        check(ProLiveWire.integer(data, "max_window_seconds") == 900L)
        // Read only to require a real boolean; the value is discarded.
        boolean(data, "multi_device")
        val translationEnabled = boolean(data, "translation_enabled")
        val targets = data.getAsJsonArray("translation_targets").map { it.asString }
        // Only "en" is accepted and without duplicates, so the list is either empty or exactly
        // ["en"].
        check(targets.distinct().size == targets.size && targets.all { it == "en" })
        // The flag must agree with the list: enabled with [] fails, and disabled with ["en"]
        // fails.
        check(translationEnabled == (targets == listOf("en")))
        // The pairs object is optional, and a missing one becomes an empty map; each source needs
        // distinct, non-empty, valid targets.
        val pairs = data.getAsJsonObject("translation_language_pairs")
            ?.entrySet()
            ?.associate { (source, values) ->
                val targetValues = values.asJsonArray.map { it.asString }
                check(
                    targetValues.isNotEmpty() &&
                        targetValues.distinct().size == targetValues.size &&
                        targetValues.all { ProTranslationLanguages.valid(source, it) },
                )
                source to targetValues
            }
            .orEmpty()
        // Language pairs may appear only when translation is enabled.
        check(translationEnabled || pairs.isEmpty())
        return ProMeetingCapabilities(
            guestShares = boolean(data, "guest_shares_enabled"),
            translation = translationEnabled,
            translationTargets = targets.toSet(),
            recordingDurationUnlimited = ProDemoIngressWire.recordingDurationUnlimited(data),
            translationLanguagePairs = pairs,
        )
    }

    fun grant(
        data: JsonObject,
        expectedMeetingId: String,
        expectedCardId: String,
        apiBase: String,
    ): ProGuestShare {
        check(ProLiveWire.uuid(ProLiveWire.string(data, "device_meeting_id")) == expectedMeetingId)
        check(ProLiveWire.string(data, "meeting_id") == expectedCardId)
        // orEmpty lets a missing id fail the regex check rather than pass on as null.
        val publicId = ProLiveWire.string(data, "public_id").orEmpty()
        // Requires "g_" followed by exactly 43 characters from letters, digits, "_" and "-".
        check(Regex("g_[A-Za-z0-9_-]{43}").matches(publicId))
        val status = ProLiveWire.string(data, "status").orEmpty()
        check(status in setOf("active", "revoked", "expired"))
        val created = Instant.parse(ProLiveWire.string(data, "created_at"))
        val expires = Instant.parse(ProLiveWire.string(data, "expires_at"))
        // The lifetime must be exactly 604800 seconds, the same TTL that capabilities requires.
        check(expires.isAfter(created) && Duration.between(created, expires).seconds == 604800L)
        val url = ProLiveWire.string(data, "url").orEmpty()
        val uri = URI(url)
        val pinned = URI(apiBase)
        // The link must be https on apiBase's host (case-insensitive) and port, with no user info,
        // query or fragment, and a path of exactly /s/ plus publicId.
        check(uri.scheme == "https" && pinned.scheme == "https")
        check(uri.host != null && uri.host.equals(pinned.host, ignoreCase = true) && uri.port == pinned.port)
        check(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        check(uri.rawPath == "/s/$publicId")
        val id = ProLiveWire.uuid(ProLiveWire.string(data, "guest_share_id"))
        return ProGuestShare(
            id = id,
            meetingId = expectedMeetingId,
            cardId = expectedCardId,
            publicId = publicId,
            url = url,
            status = status,
            allowAudio = boolean(data, "allow_audio"),
            createdAt = created,
            expiresAt = expires,
        )
    }

    fun grants(data: JsonObject, meeting: ProMeeting, apiBase: String): List<ProGuestShare> {
        val result = data.getAsJsonArray("shares")
        // Rejects lists of more than 100 shares.
        check(result.size() <= 100)
        val values = result.map {
            grant(it.asJsonObject, meeting.id, meeting.meetingId, apiBase)
        }
        // Share ids must be unique, and at most one share may report active.
        check(values.map { it.id }.distinct().size == values.size)
        check(values.count { it.active } <= 1)
        return values
    }

    fun boolean(data: JsonObject, key: String): Boolean {
        val value = data[key]
        // Requires a JSON boolean primitive; a missing key or the string "true" fails.
        check(value?.isJsonPrimitive == true && value.asJsonPrimitive.isBoolean)
        return value.asBoolean
    }
}
