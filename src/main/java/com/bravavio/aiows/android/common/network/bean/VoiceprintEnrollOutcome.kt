package com.bravavio.aiows.android.common.network.bean

import java.util.Locale

/** Outcome of a voiceprint enrollment. */
enum class VoiceprintEnrollOutcome {
    /**
     * Only ENROLLED is a success; every other constant is a rejection.
     */
    ENROLLED,
    REJECTED_MIXED_TRACK,
    REJECTED_INSUFFICIENT_AUDIO,
    /**
     * Catch-all for any non-blank string not matched below, so new server values never fail
     * parsing.
     */
    REJECTED_OTHER,
    ;

    companion object {
        /** Map an `outcome` string to enum; null/blank → null, unknown → [REJECTED_OTHER]. */
        fun parse(raw: String?): VoiceprintEnrollOutcome? =
            when (raw?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }) {
                // Whitespace-only input also lands here, because trimming leaves it empty.
                null -> null
                "enrolled" -> ENROLLED
                "rejected-mixed-track" -> REJECTED_MIXED_TRACK
                "rejected-insufficient-audio" -> REJECTED_INSUFFICIENT_AUDIO
                else -> REJECTED_OTHER
            }
    }
}
