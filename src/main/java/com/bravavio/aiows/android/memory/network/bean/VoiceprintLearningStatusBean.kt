/*
 * Groups voiceprint learning status by origin, one VoiceprintOriginStatusBean per JSON key, each
 * defaulting to an empty status; statusOf lets callers pick one by VoiceprintOrigin.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintLearningStatusBean(
    @SerializedName("reading")
    val reading: VoiceprintOriginStatusBean = VoiceprintOriginStatusBean(),
    @SerializedName("meeting")
    val meeting: VoiceprintOriginStatusBean = VoiceprintOriginStatusBean(),
    @SerializedName("meeting_phone")
    val meetingPhone: VoiceprintOriginStatusBean = VoiceprintOriginStatusBean(),
    @SerializedName("meeting_device")
    val meetingDevice: VoiceprintOriginStatusBean = VoiceprintOriginStatusBean()
) {
    /**
     * The when has no else branch, so a new VoiceprintOrigin constant will not compile until it is
     * mapped here.
     */
    fun statusOf(origin: VoiceprintOrigin): VoiceprintOriginStatusBean = when (origin) {
        VoiceprintOrigin.READING -> reading
        VoiceprintOrigin.MEETING -> meeting
        VoiceprintOrigin.MEETING_PHONE -> meetingPhone
        VoiceprintOrigin.MEETING_DEVICE -> meetingDevice
    }
}
