package com.bravavio.aiows.android.box.filesync

/**
 * Pure decision model for the WiFi READY polling gate. It maps a raw `getWifiState` code to a gate
 * outcome and holds the stage-budget / reopen-ceiling arithmetic. It has no Android, BLE or thread
 * dependencies, so it is directly unit-testable.
 *
 * # WiFi-state table
 * ```
 * 1               -> READY
 * 0, 7            -> REOPEN_AP
 * 4, 5, 6         -> ABORT_DEVICE_UNAVAILABLE
 * < 0 or >= 8     -> ABORT_MALFORMED once the malformed streak reaches MALFORMED_ABORT_STREAK
 * anything else   -> POLL_AGAIN
 * ```
 * The staged hard budgets are [STAGE_AP_UP_BUDGET_MS] (30 s, before the phone-join stage) and
 * [STAGE_PHONE_JOIN_BUDGET_MS] (40 s, measured from the first `2` of the phone-join stage), with
 * [REOPEN_AP_MAX] = 0. Budget *enforcement* is the caller's wall-clock accounting — this judge only
 * decides the per-poll outcome and the stage-entry transition.
 */
object WifiReadyGateJudge {

    /** Gate outcome for one polled `getWifiState` answer. */
    enum class Decision {
        /** State `1`: proceed. */
        READY,

        /** Not terminal/abort — keep polling (the stage budget decides when to give up). */
        POLL_AGAIN,

        /** State `0` or `7`: reopen the AP (guarded by [REOPEN_AP_MAX]). */
        REOPEN_AP,

        /** State `4`/`5`/`6`: fail fast. */
        ABORT_DEVICE_UNAVAILABLE,

        /** [MALFORMED_ABORT_STREAK] consecutive malformed answers the caller has already counted. */
        ABORT_MALFORMED,
    }

    /** Consecutive malformed answers that trigger [Decision.ABORT_MALFORMED]. */
    const val MALFORMED_ABORT_STREAK = 5

    /** Wall-clock budget before the phone-join stage has started. */
    const val STAGE_AP_UP_BUDGET_MS = 30_000L

    /** Wall-clock budget for the phone-join stage, measured from the first `2`. */
    const val STAGE_PHONE_JOIN_BUDGET_MS = 40_000L

    /** Reopen ceiling: only the first reopen is allowed. */
    const val REOPEN_AP_MAX = 0

    /** Whether [state] is a malformed answer, i.e. outside the known `0..7` range. */
    fun isMalformed(state: Int?): Boolean = state != null && (state < 0 || state >= 8)

    /** Fold one poll's [state] into the malformed streak; resets to 0 on any well-formed answer. */
    fun nextMalformedStreak(previousStreak: Int, state: Int?): Int =
        when {
            // Malformed counts up from the previous streak, so the fifth consecutive malformed
            // answer is the one decide() can abort on.
            isMalformed(state) -> previousStreak + 1
            // Any well-formed answer, including a non-terminal one, breaks the streak back to
            // zero.
            state != null -> 0
            else -> previousStreak // a null read holds the streak
        }

    /**
     * Decide the gate outcome for one polled [state] given the current [malformedStreak].
     * A `null` state is `POLL_AGAIN`.
     */
    fun decide(state: Int?, malformedStreak: Int): Decision {
        // Only a malformed answer can trip the streak abort, so a well-formed
        // terminal state is never shadowed by it.
        if (isMalformed(state) && malformedStreak >= MALFORMED_ABORT_STREAK) {
            // Checked before the table because malformed codes would otherwise fall through to
            // POLL_AGAIN and poll forever within the budget.
            return Decision.ABORT_MALFORMED
        }
        // A null state, 2, 3 and malformed codes below the streak threshold all reach POLL_AGAIN
        // here.
        return when (state) {
            1 -> Decision.READY
            // The decision only asks for a reopen; the caller must still check reopenAllowed
            // before acting on it.
            0, 7 -> Decision.REOPEN_AP
            4, 5, 6 -> Decision.ABORT_DEVICE_UNAVAILABLE
            else -> Decision.POLL_AGAIN
        }
    }

    /**
     * Whether this poll's [state] enters the phone-join stage for the FIRST time. Only the first `2`
     * counts; a later `2` (or any other state) while already in the phone-join stage does not re-arm
     * the budget.
     */
    fun entersPhoneJoinStage(state: Int?, alreadyStarted: Boolean): Boolean =
        !alreadyStarted && state == 2

    /**
     * Whether the active stage budget is exhausted at [elapsedInStageMs] wall-clock ms. Strictly
     * greater-than so an exactly-at-budget elapsed is still in budget.
     */
    fun budgetExceeded(phoneJoinStageStarted: Boolean, elapsedInStageMs: Long): Boolean {
        // Example: at exactly 30_000 ms before phone-join this is false; at 30_001 it is true.
        return elapsedInStageMs > budgetMs(phoneJoinStageStarted)
    }

    /**
     * The active stage budget: 40 s once [phoneJoinStageStarted] (from the first observed `2`),
     * 30 s otherwise.
     */
    fun budgetMs(phoneJoinStageStarted: Boolean): Long =
        if (phoneJoinStageStarted) STAGE_PHONE_JOIN_BUDGET_MS else STAGE_AP_UP_BUDGET_MS

    /**
     * Whether the poll may reopen the AP now, given how many reopens already happened.
     * Single-shot: only the first reopen is allowed.
     */
    fun reopenAllowed(reopenCount: Int): Boolean = reopenCount <= REOPEN_AP_MAX
}
