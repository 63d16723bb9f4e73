/*
 * Names the four voiceprint origins that statusOf maps onto status fields.
 */
package com.bravavio.aiows.android.memory.network.bean

enum class VoiceprintOrigin {
    READING,
    MEETING,
    MEETING_PHONE,
    MEETING_DEVICE
}
