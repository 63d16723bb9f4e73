package com.bravavio.aiows.android.home.aichat

/** Per-message like / dislike state. */
enum class AiMessageFeedback {
    /** Not rated. */
    NONE,

    /** The user liked this reply. */
    LIKE,

    /** The user disliked this reply. */
    DISLIKE;

    /** Tapping [target] — same value cancels, anything else takes it. */
    fun toggle(target: AiMessageFeedback): AiMessageFeedback =
        if (this == target) NONE else target

    companion object {
        /**
         * Values exchanged with the server; fromWire maps them back.
         */
        const val WIRE_LIKE = "like"
        const val WIRE_DISLIKE = "dislike"

        /** Wire value → state; anything other than `"like"` / `"dislike"` → [NONE]. */
        fun fromWire(rating: String?): AiMessageFeedback = when (rating) {
            WIRE_LIKE -> LIKE
            WIRE_DISLIKE -> DISLIKE
            else -> NONE
        }
    }
}
