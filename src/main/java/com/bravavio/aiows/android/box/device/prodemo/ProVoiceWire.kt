/*
 * Validates a voice-conversation JSON payload and builds a ProVoiceConversation from it, failing
 * with IllegalStateException on any mismatch or out-of-range field.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject

internal object ProVoiceWire {
    fun conversation(data: JsonObject, deviceId: Int): ProVoiceConversation {
        // The payload must name the same device the caller expects, so a reply meant for another
        // device is rejected.
        check(ProLiveWire.integer(data, "device_id") == deviceId.toLong()) { "设备身份不一致" }

        val channelId = ProLiveWire.string(data, "channel_id").orEmpty()
        // A missing channel_id becomes empty and fails here, since the pattern needs 1 to 128
        // letters, digits, underscores or hyphens.
        check(channelId.matches(Regex("[A-Za-z0-9_-]{1,128}")))

        // Only validated; the limit itself is not kept in the conversation.
        val replyMaxChars = ProLiveWire.integer(data, "reply_max_chars")
        // For example, 0 or 121 fails.
        check(replyMaxChars in 1L..120L)

        return ProVoiceConversation(
            channelId = channelId,
            deviceId = deviceId,
            deviceName = ProLiveWire.string(data, "device_name").orEmpty(),
        )
    }
}
