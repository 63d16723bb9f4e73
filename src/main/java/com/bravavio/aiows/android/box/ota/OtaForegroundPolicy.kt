/*
 * Holds OTA wake-lock and start timing limits and decides when foreground side effects end.
 */
package com.bravavio.aiows.android.box.ota

/** Wake lock and foreground-service policy for OTA side effects. */
object OtaForegroundPolicy {
    const val WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000L
    const val WAKE_LOCK_RENEW_MS: Long = 5 * 60 * 1000L
    const val START_READY_TIMEOUT_MS = 5_000L
    const val ATTEMPT_ARM_TIMEOUT_MS = 10_000L

    /**
     * Nothing stops before an attempt is seen; SUCCESS and FAILED_PRE_BURN stop, IDLE stops unless
     * the message is PROGRESS, and other phases keep running.
     */
    fun shouldStop(
        attemptSeen: Boolean,
        phase: OtaStateMachine.Phase,
        messageKind: OtaController.MessageKind,
    ): Boolean = attemptSeen && when (phase) {
        OtaStateMachine.Phase.SUCCESS,
        OtaStateMachine.Phase.FAILED_PRE_BURN,
        -> true
        OtaStateMachine.Phase.IDLE -> messageKind != OtaController.MessageKind.PROGRESS
        else -> false
    }
}
