package com.bravavio.aiows.android.box.recording

/**
 * Arbitrates pause/resume requests against device-confirmed state.
 * <ul>
 *   <li>Stable state is truth; [pending] is a short request journal.</li>
 *   <li>The explicitly requested edge commits only on device agreement.</li>
 * </ul>
 */
class PauseResumeArbiter {

    enum class Stable { IDLE, RECORDING, PAUSED, STOPPING }

    enum class DeviceState { PAUSED, RECORDING }

    enum class Pending { NONE, PAUSE, RESUME }

    enum class Decision { ACCEPTED, REJECTED_BUSY, REJECTED_STATE }

    enum class Outcome {
        /** Requested edge committed. */
        COMMIT_REQUESTED,

        /** The device changed state with no request pending. */
        COMMIT_DEVICE_INITIATED,

        /**
         * A confirmation changed state while another edge remained pending. Pending
         * is reset to NONE so one request cannot consume two confirmations.
         */
        COMMIT_SUPERSEDED,

        /** The reported state equals the current stable state. */
        REDUNDANT,

        /** Pause/resume is not applied while stopping. */
        IGNORED_STOPPING,

        /** No recording is current. */
        IGNORED_NOT_RECORDING
    }

    enum class TimeoutOutcome { PAUSE_TIMED_OUT, RESUME_TIMED_OUT, IGNORED }

    var pending: Pending = Pending.NONE
        private set

    /** Only one request may be pending at a time. */
    fun requestPause(stable: Stable): Decision {
        // The busy check comes first, so a second request reports REJECTED_BUSY even when the
        // state would also be wrong.
        if (pending != Pending.NONE) return Decision.REJECTED_BUSY
        if (stable != Stable.RECORDING) return Decision.REJECTED_STATE
        pending = Pending.PAUSE
        return Decision.ACCEPTED
    }

    fun requestResume(stable: Stable): Decision {
        if (pending != Pending.NONE) return Decision.REJECTED_BUSY
        if (stable != Stable.PAUSED) return Decision.REJECTED_STATE
        pending = Pending.RESUME
        return Decision.ACCEPTED
    }

    /** Returns whether a pending request was cleared. */
    fun onWriteFailed(): Boolean = clear()

    /**
     * A device-confirmed state; always clears the pending request unless ignored.
     *
     * @param reported confirmed device state
     * @param stable current local state
     */
    fun onDeviceState(reported: DeviceState, stable: Stable): Outcome {
        // Stopping and idle return before pending is touched, so an outstanding request survives
        // these reports.
        if (stable == Stable.STOPPING) return Outcome.IGNORED_STOPPING
        if (stable == Stable.IDLE) return Outcome.IGNORED_NOT_RECORDING

        val requested = pending
        val satisfied = (reported == DeviceState.PAUSED && requested == Pending.PAUSE) ||
                (reported == DeviceState.RECORDING && requested == Pending.RESUME)
        // Cleared before classifying, so one confirmation always consumes the request even when it
        // did not match.
        pending = Pending.NONE

        val changed = stable !=
                if (reported == DeviceState.PAUSED) Stable.PAUSED else Stable.RECORDING
        return when {
            // Redundancy wins over satisfaction: a matching report that changes nothing returns
            // REDUNDANT.
            !changed -> Outcome.REDUNDANT
            satisfied -> Outcome.COMMIT_REQUESTED
            requested == Pending.NONE -> Outcome.COMMIT_DEVICE_INITIATED
            else -> Outcome.COMMIT_SUPERSEDED
        }
    }

    /** Clears a pending request that was not confirmed in time. */
    fun onTimeout(): TimeoutOutcome = when (pending) {
        Pending.NONE -> TimeoutOutcome.IGNORED
        Pending.PAUSE -> {
            pending = Pending.NONE
            TimeoutOutcome.PAUSE_TIMED_OUT
        }
        Pending.RESUME -> {
            pending = Pending.NONE
            TimeoutOutcome.RESUME_TIMED_OUT
        }
    }

    /** Returns whether a pending request was cleared. */
    fun cancel(): Boolean = clear()

    /**
     * Returns whether something was pending before clearing.
     */
    private fun clear(): Boolean = (pending != Pending.NONE).also { pending = Pending.NONE }
}
