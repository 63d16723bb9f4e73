package com.bravavio.aiows.android.common.service

import android.media.AudioManager

/**
 * Pure decision functions for the recording service's disconnect and audio-focus handling.
 */
object RecordingStateMachine {

    enum class DisconnectClass { BRIEF, MID, LONG }

    /**
     * Classifies a disconnect by how long it had lasted:
     *  - LONG: at or above the unrecoverable threshold.
     *  - MID: at or above the effective threshold.
     *  - BRIEF: otherwise.
     */
    fun classifyDisconnect(durationMs: Long, effectiveThresholdMs: Long, unrecoverableThresholdMs: Long): DisconnectClass = when {
        // LONG is checked first, so the unrecoverable threshold wins even when it is below the
        // effective threshold.
        durationMs >= unrecoverableThresholdMs -> DisconnectClass.LONG
        durationMs >= effectiveThresholdMs -> DisconnectClass.MID
        else -> DisconnectClass.BRIEF
    }

    enum class FocusAction { AUTO_PAUSE, AUTO_RESUME, CLEAR_AUTO_FLAG, NONE }

    /**
     * AudioFocus decision matrix:
     *  - LOSS / LOSS_TRANSIENT / LOSS_TRANSIENT_CAN_DUCK: recording && !paused -> AUTO_PAUSE,
     *    otherwise NONE.
     *  - GAIN: if we were auto-paused by a prior loss and are still paused -> AUTO_RESUME;
     *    otherwise CLEAR the flag without resuming.
     *  - anything else: NONE.
     */
    fun decideFocusAction(focusChange: Int, isRecording: Boolean, isPaused: Boolean, autoPausedByFocusLoss: Boolean): FocusAction = when (focusChange) {
        // Ducking is treated like a full loss, so recording pauses instead of continuing at lower
        // volume.
        AudioManager.AUDIOFOCUS_LOSS,
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
        -> if (isRecording && !isPaused) FocusAction.AUTO_PAUSE else FocusAction.NONE
        // Resumes only a pause caused by focus loss; a user's manual pause is kept, and any other
        // gain just clears the flag.
        AudioManager.AUDIOFOCUS_GAIN -> if (autoPausedByFocusLoss && isRecording && isPaused) {
            FocusAction.AUTO_RESUME
        } else {
            FocusAction.CLEAR_AUTO_FLAG
        }
        else -> FocusAction.NONE
    }
}
