/*
 * Converts the two termination reasons to and from their wire strings; parsing trims and
 * lowercases the input first, and any other or null input gives null.
 */
package com.bravavio.aiows.android.home.aichat

enum class ChatTerminationReason {
    QUOTA_EXHAUSTED,
    MAX_TURNS_REACHED;

    companion object {
        private const val WIRE_QUOTA_EXHAUSTED = "quota_exhausted"
        private const val WIRE_MAX_TURNS_REACHED = "max_turns_reached"

        /**
         * For example, " Max_Turns_Reached " is trimmed and lowercased to max_turns_reached and
         * parses as MAX_TURNS_REACHED.
         */
        fun fromWire(raw: String?): ChatTerminationReason? =
                when (raw?.trim()?.lowercase()) {
                    WIRE_QUOTA_EXHAUSTED -> QUOTA_EXHAUSTED
                    WIRE_MAX_TURNS_REACHED -> MAX_TURNS_REACHED
                    else -> null
                }

        /**
         * A null reason writes null.
         */
        fun toWire(reason: ChatTerminationReason?): String? =
                when (reason) {
                    null -> null
                    QUOTA_EXHAUSTED -> WIRE_QUOTA_EXHAUSTED
                    MAX_TURNS_REACHED -> WIRE_MAX_TURNS_REACHED
                }
    }
}
