/*
 * Decides whether a card is a still-empty offline transcript placeholder and whether it points at
 * cloud audio; the placeholder test runs the audio test last, so any cloud audio reference rules a
 * card out.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.common.network.bean.CardVo

object PhonePreparedCardPolicy {

    // True for a pending offline transcript card that carries no content, links, task or cloud audio yet.
    fun isExplicitPlaceholder(card: CardVo): Boolean {
        val payload = card.payload
        val info = payload.info
        // Without temp data the card is never a placeholder, whatever its type.
        val temp = payload.temp ?: return false
        if (card.type != "transcript") return false

        // A null links object passes the id, ref and device-key checks.
        val transcriptPlaceholder =
            card.recordingSource == 2 &&
                info.origin == "offline_transcript" &&
                temp.meetingTaskStatus == 0 &&
                !payload.hasDevelopedCloudContent &&
                info.finalFlag != true &&
                payload.transcriptSegments.isNullOrEmpty() &&
                payload.links?.rawTranscriptId.isNullOrBlank() &&
                payload.links?.cardRefs.isNullOrEmpty() &&
                payload.links?.deviceFileKey.isNullOrBlank()

        // Any filled text, list, task reference, live state or recalculation field marks the card
        // as developed.
        return transcriptPlaceholder &&
            info.summary.isNullOrBlank() &&
            info.digest.isNullOrBlank() &&
            info.markdown.isNullOrBlank() &&
            payload.markdown.isNullOrBlank() &&
            info.items.isNullOrEmpty() &&
            info.actionItems.isNullOrEmpty() &&
            info.speakers.isNullOrEmpty() &&
            info.meetingTaskId.isNullOrBlank() &&
            info.meetingTaskUrl.isNullOrBlank() &&
            info.liveTranscriptState.isNullOrBlank() &&
            info.liveAudioState.isNullOrBlank() &&
            temp.transcriptionReview == null &&
            temp.recalcStatus.isNullOrBlank() &&
            temp.recalcStartedAt.isNullOrBlank() &&
            temp.recalcCompletedAt.isNullOrBlank() &&
            !hasCloudAudio(card)
    }

    fun hasCloudAudio(card: CardVo): Boolean {
        val audioRef = card.payload.info.audioRef ?: return false
        // One signal suffices: with no key or URL but size 2048 this returns true; a null size
        // counts as 0.
        return !audioRef.objectKey.isNullOrBlank() ||
            !audioRef.cloudUrl.isNullOrBlank() ||
            (audioRef.size ?: 0L) > 0L ||
            audioRef.recordingAudioFileName?.contains("://") == true
    }
}
