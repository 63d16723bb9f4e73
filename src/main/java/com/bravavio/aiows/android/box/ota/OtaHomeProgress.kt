package com.bravavio.aiows.android.box.ota

/**
 * Derives the Home page OTA percent from the OTA state-machine phase and frame counters.
 *
 * - [OtaStateMachine.Phase.PREPARING] is 0 %.
 * - [OtaStateMachine.Phase.SENDING]/[OtaStateMachine.Phase.RECOVERING_PRE_BURN] use
 *   [OtaFraming.progressPercent].
 * - [OtaStateMachine.Phase.FINISHING] / [OtaStateMachine.Phase.UPGRADING]
 *   / [OtaStateMachine.Phase.REBOOT_WAIT] / [OtaStateMachine.Phase.VERIFYING] hold 100 %.
 * - [OtaStateMachine.Phase.SUCCESS] / [OtaStateMachine.Phase.FAILED_PRE_BURN]
 *   / [OtaStateMachine.Phase.FAILED_POST_BURN] / [OtaStateMachine.Phase.UNKNOWN] /
 *   [OtaStateMachine.Phase.IDLE] return `null`.
 */
object OtaHomeProgress {

    /** Percent displayed once the transfer is complete. */
    private const val FULL_PERCENT = 100

    fun percentFor(phase: OtaStateMachine.Phase, sentFrames: Int, totalFrames: Int): Int? = when (phase) {
        OtaStateMachine.Phase.PREPARING -> 0
        OtaStateMachine.Phase.SENDING, OtaStateMachine.Phase.RECOVERING_PRE_BURN ->
            OtaFraming.progressPercent(sentFrames, totalFrames)
        OtaStateMachine.Phase.FINISHING,
        OtaStateMachine.Phase.UPGRADING,
        OtaStateMachine.Phase.REBOOT_WAIT,
        OtaStateMachine.Phase.VERIFYING,
        -> FULL_PERCENT
        OtaStateMachine.Phase.IDLE,
        OtaStateMachine.Phase.SUCCESS,
        OtaStateMachine.Phase.FAILED_PRE_BURN,
        OtaStateMachine.Phase.FAILED_POST_BURN,
        OtaStateMachine.Phase.UNKNOWN,
        -> null
    }

    /**
     * True when the phase moved from one that has a percent to one that has none.
     */
    fun justFinished(previous: OtaStateMachine.Phase?, current: OtaStateMachine.Phase): Boolean = previous != null &&
        percentFor(previous, 0, 1) != null &&
        percentFor(current, 0, 1) == null
}
