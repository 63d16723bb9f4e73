package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus

/**
 * True for a phone-recorded transcript that is still held by the local precheck
 * and has no audio published to the cloud yet.
 */
fun CardVo.isPhoneHoldWithoutCloudAudio(): Boolean {
    // Only phone-recorded transcript cards qualify; every other card is never treated as held.
    if (type != "transcript" || recordingSource != RecordingSource.APP.wireValue) return false
    // A null precheck reason means no local hold, so the card is not hidden.
    HomeAudioTranscriptionStatus.localPrecheckReason(
        payload.temp?.meetingTaskStatus,
        payload.temp?.meetingTaskStatusText,
    ) ?: return false
    return !hasPublishedAudio()
}

fun CardVo.isUnreadyPhonePlaceholder(): Boolean {
    // A missing temp payload counts as status -1, so only an explicit status of 0 marks the
    // placeholder.
    return type == "transcript" &&
        recordingSource == RecordingSource.APP.wireValue &&
        (payload.temp?.meetingTaskStatus ?: -1) == 0 &&
        !hasPublishedAudio()
}

private fun CardVo.hasPublishedAudio(): Boolean {
    // Audio counts as published once either the object key or the cloud URL is non-blank.
    val audioRef = payload.info?.audioRef ?: return false
    return !audioRef.objectKey.isNullOrBlank() || !audioRef.cloudUrl.isNullOrBlank()
}
