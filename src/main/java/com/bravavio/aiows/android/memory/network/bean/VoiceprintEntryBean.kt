/*
 * Collects one contact's voiceprint profiles from up to four origins, together with the learning
 * status, and derives a recognition state for each origin. originBlock maps a VoiceprintOrigin to
 * its matching field. recognitionState prefers the state sent in learningStatus and falls back to
 * whether that origin's block is present. needsDeviceEnrollHint combines the phone and device
 * results.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 声纹 entry 聚合体。
 *
 * 同一 contact 可同时持有 `reading`（朗读录入）与 `meeting` 等多份声纹，各为独立可空字段。
 */
data class VoiceprintEntryBean(
    @SerializedName("contact_card_id") val contactCardId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("reading") val reading: VoiceprintOriginBean? = null,
    // 现场会议画像
    @SerializedName("meeting") val meeting: VoiceprintOriginBean? = null,
    // 电话会议画像
    @SerializedName("meeting_phone") val meetingPhone: VoiceprintOriginBean? = null,
    // 设备会议画像
    @SerializedName("meeting_device") val meetingDevice: VoiceprintOriginBean? = null,
    /** 声纹画像两阶段学习状态（候选/稳定）；可空 */
    @SerializedName("learning_status") val learningStatus: VoiceprintLearningStatusBean? = null,
    /** 是否已授权学习声纹 */
    @SerializedName("learning_authorized") val learningAuthorized: Boolean = false,
) {
    val hasReading: Boolean
        get() = reading != null

    val hasMeeting: Boolean
        get() = meeting != null

    /**
     * Only reading and meeting count here, so a contact holding only meetingPhone or meetingDevice
     * reports false.
     */
    val hasAny: Boolean
        get() = hasReading || hasMeeting

    /** 取指定来源的画像块；缺失返回 null。 */
    fun originBlock(origin: VoiceprintOrigin): VoiceprintOriginBean? = when (origin) {
        VoiceprintOrigin.READING -> reading
        VoiceprintOrigin.MEETING -> meeting
        VoiceprintOrigin.MEETING_PHONE -> meetingPhone
        VoiceprintOrigin.MEETING_DEVICE -> meetingDevice
    }

    /** 指定来源的声纹识别状态（候选/稳定；无画像=未学习）。 */
    fun recognitionState(origin: VoiceprintOrigin): VoiceprintLearningState {
        // A state in learningStatus wins even when the block is missing, so CANDIDATE can appear
        // without a profile. With no status, a phone block present and no device block give STABLE
        // and NONE, which turns the device hint on.
        learningStatus?.statusOf(origin)?.state?.let { return it }
        // 未下发该来源状态时，画像存在即视为稳定。
        return if (originBlock(origin) != null) VoiceprintLearningState.STABLE
        else VoiceprintLearningState.NONE
    }

    /** 电话声纹已稳定、但设备声纹尚未稳定 → 提醒通过设备再录一次。 */
    val needsDeviceEnrollHint: Boolean
        get() = recognitionState(VoiceprintOrigin.MEETING_PHONE) == VoiceprintLearningState.STABLE &&
            recognitionState(VoiceprintOrigin.MEETING_DEVICE) != VoiceprintLearningState.STABLE
}
