/*
 * Holds a chat session's origin, mapped by Gson from snake_case JSON keys; absent keys leave
 * fields null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class ChatSessionSource(
    val type: String? = null,
    @SerializedName("card_id") val cardId: String? = null,
    @SerializedName("device_id") val deviceId: Int? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("card_title") val cardTitle: String? = null,
) {
    /**
     * Expected values of type; type stays a plain String, so other values still parse.
     */
    companion object {
        const val TYPE_MEETING = "meeting"
        const val TYPE_DEVICE = "device"
        const val TYPE_CHAT = "chat"
    }
}
