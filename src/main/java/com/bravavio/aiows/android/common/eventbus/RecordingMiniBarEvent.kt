package com.bravavio.aiows.android.common.eventbus

/**
 * Events for the recording mini bar.
 */
sealed class RecordingMiniBarEvent {
    /**
     * Carries milliseconds elapsed in the session, for updating the shown time.
     */
    data class Tick(val elapsedMs: Long) : RecordingMiniBarEvent()

    /**
     * @param phase Recording lifecycle phase
     * @param sessionStartElapsedRealtime Elapsed realtime at session start
     * @param lastElapsedMs Elapsed session milliseconds to show
     * @param failureMessage Optional failure description
     */
    data class State(
        val isRecording: Boolean,
        val phase: Phase,
        val sessionStartElapsedRealtime: Long,
        val lastElapsedMs: Long,
        val failureMessage: String? = null,
    ) : RecordingMiniBarEvent() {
        enum class Phase {
            STARTED,
            PAUSED,
            STOPPING,
            STOPPED,
            FATAL,
        }
    }
}
