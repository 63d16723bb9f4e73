/*
 * Chooses which processing stage a home card shows, with its label and icon, from the server task
 * status, the server's stage text and a local upload flag. forCard reads the status from
 * payload.temp.meetingTaskStatus and the stage from processingStage, then hands them to resolve.
 */
package com.bravavio.aiows.android.home.adapter

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.CardVo

enum class HomeProcessingStage(
    @field:StringRes val label: Int,
    @field:DrawableRes val icon: Int
) {
    UPLOADING(R.string.home_card_stage_uploading, R.drawable.ic_home_stage_upload),
    TRANSCRIBING(R.string.home_card_stage_transcribing, R.drawable.ic_home_stage_transcribe),
    ANALYZING(R.string.home_card_stage_analyzing, R.drawable.ic_home_stage_analyze);

    companion object {
        fun forCard(
            card: CardVo?,
            localUploadPending: Boolean = false
        ): HomeProcessingStage? = resolve(
            localUploadPending = localUploadPending,
            serverStatus = card?.payload?.temp?.meetingTaskStatus,
            serverStage = card?.processingStage
        )

        /** null = treat as ready; no stage is displayed. */
        fun resolve(
            localUploadPending: Boolean,
            serverStatus: Int?,
            serverStage: String?
        ): HomeProcessingStage? {
            // Status 2 wins over everything, even a pending local upload; for example,
            // resolve(true, 2, "analyzing") gives null.
            if (serverStatus == 2) return null
            if (localUploadPending) return UPLOADING

            // Anything but "analyzing", including null or an unknown value, falls back to
            // TRANSCRIBING, so resolve gives null only for status 2.
            return when (serverStage) {
                "analyzing" -> ANALYZING
                "transcribing" -> TRANSCRIBING
                else -> TRANSCRIBING
            }
        }

        /**
         * Server-confirmed final state: meetingTaskStatus is 2 with a card_id.
         */
        fun serverCompleted(card: CardVo?): Boolean =
            !card?.card_id.isNullOrBlank() &&
                    card?.payload?.temp?.meetingTaskStatus == SERVER_COMPLETED

        /**
         * A card with status 2 but a blank card_id gets no stage from resolve, yet serverCompleted
         * is false for it.
         */
        private const val SERVER_COMPLETED = 2
    }
}
