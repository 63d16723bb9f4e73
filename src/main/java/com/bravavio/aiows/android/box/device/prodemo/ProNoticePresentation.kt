/*
 * Turns pro-session state into UI notices and then into string resources. window and connection
 * produce notices, showIncomplete decides whether the incomplete-cloud case applies, and message
 * and audio map notices to text. In message, an ingress notice takes priority over a cloud notice.
 */
package com.bravavio.aiows.android.box.device.prodemo

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

import java.time.Instant

internal object ProNoticePresentation {
    /**
     * Equality counts as expired because isAfter is strict, so expiresAt == now gives
     * RECEPTION_ENDED. With recordingDurationUnlimited true the time check is skipped, but state
     * "revoked" still ends reception.
     */
    fun window(
        state: String,
        expiresAt: Instant,
        now: Instant = Instant.now(),
        recordingDurationUnlimited: Boolean = false,
    ): ProUiNotice? =
        if (state in setOf("expired", "revoked") ||
            (!recordingDurationUnlimited && !expiresAt.isAfter(now))
        ) ProUiNotice.RECEPTION_ENDED else null

    /**
     * The failure is not inspected, so every throwable yields the same notice.
     */
    fun connection(failure: Throwable): ProUiNotice = ProUiNotice.CONNECTION_FAILED

    /**
     * && binds tighter than ||, so the result is incomplete AND either a non-null meetingId equal
     * to cardId, or a "listen" purpose that is capturing and not ended.
     */
    fun showIncomplete(
        cloud: ProCloudState,
        cardId: String?,
        capturing: Boolean,
    ): Boolean = cloud.incomplete &&
        (cloud.meetingId != null && cloud.meetingId == cardId ||
            (cloud.purpose == "listen" && capturing && !cloud.ended))

    /**
     * The fallback is returned only when both notices are null.
     */
    @StringRes
    fun message(
        ingress: ProUiNotice?,
        cloud: ProUiNotice?,
        @StringRes fallback: Int,
    ): Int = when (ingress ?: cloud ?: return fallback) {
        ProUiNotice.RECEPTION_ENDED -> R.string.pro_notice_expired
        ProUiNotice.CONNECTION_FAILED -> R.string.pro_notice_connection
        ProUiNotice.TRANSCRIPTION_UNAVAILABLE -> R.string.pro_notice_transcription
        ProUiNotice.AUDIO_INTERRUPTED -> R.string.pro_notice_audio
    }

    /**
     * An interruption outranks playback progress, and a playedMs of zero or below shows the wait
     * text.
     */
    @StringRes
    fun audio(notice: ProUiNotice?, playedMs: Long): Int = when {
        notice == ProUiNotice.AUDIO_INTERRUPTED -> R.string.pro_notice_audio
        playedMs > 0 -> R.string.pro_flow_audio_played
        else -> R.string.pro_flow_audio_wait
    }
}
