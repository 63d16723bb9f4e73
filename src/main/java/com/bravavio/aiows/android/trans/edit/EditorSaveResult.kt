/*
 * Represents each editor save outcome as one variant that derives success from its own response
 * fields. A non-null error makes success false in every variant, and Preflight is never
 * successful. Callers can read success without knowing which variant they have.
 */
package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.common.network.bean.CardVoResponse

/**
 * Typed result of one editor save operation.
 */
sealed class EditorSaveResult {
    abstract val success: Boolean
    abstract val error: Throwable?

    data class Speakers(
        val response: CardVoResponse?,
        val changes: Map<String, EditorSpeakerDraft.Change>,
        override val error: Throwable? = null,
    ) : EditorSaveResult() {
        // A missing data block counts as zero updates, so a successful response with null data
        // still fails; any positive count such as 3 passes.
        override val success: Boolean
            get() = error == null && response?.success == true &&
                (response.data?.mutationUpdated ?: 0) > 0
    }

    data class SingleSpeaker(
        val response: CardVoResponse?,
        val submitted: EditorSingleSpeakerSubmission,
        override val error: Throwable? = null,
    ) : EditorSaveResult() {
        /**
         * Exactly one update is required, so a count of 2 or null fails.
         */
        override val success: Boolean
            get() = error == null && response?.success == true &&
                response.data?.mutationUpdated == 1
    }

    /**
     * Succeeds when the card response succeeds or the receipt reports "applied".
     */
    data class Text(
        val response: CardVoResponse?,
        override val error: Throwable? = null,
        val receipt: TranscriptEditReceipt? = null,
    ) : EditorSaveResult() {
        /**
         * An error overrides an applied receipt.
         */
        override val success: Boolean
            get() = error == null && (response?.success == true || receipt?.status == "applied")
    }

    data class Title(
        val response: CardVoResponse?,
        override val error: Throwable? = null,
    ) : EditorSaveResult() {
        override val success: Boolean
            get() = error == null && response?.success == true
    }

    /**
     * Holds a required non-null error with success fixed false.
     */
    data class Preflight(override val error: Throwable) : EditorSaveResult() {
        override val success: Boolean = false
    }
}
