/*
 * Holds the channel and device identity for one voice conversation.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal data class ProVoiceConversation(
    val channelId: String,
    val deviceId: Int,
    val deviceName: String,
)
