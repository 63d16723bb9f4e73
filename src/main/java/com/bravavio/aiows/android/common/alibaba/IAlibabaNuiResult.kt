package com.bravavio.aiows.android.common.alibaba

import com.bravavio.aiows.android.trans.bean.AudioCardTask

interface IAlibabaNuiResult {
    /**
     * All four arguments are non-null Strings, so a failure path must still pass values.
     */
    fun onInitialized(initialized: Boolean, fileMp3OutputStream: String, taskMeetingUrl: String, taskId: String)
    fun onMeetingStarted(meetingUrl: String)

    fun onMeetingStopped()

    fun onRecordingState(recordingState: Int)

    fun onStartMeetingFailed(message: String)

    fun onCaptureStarted()

    fun onRecordingTime(formattedTime: String, time: Long)

    /**
     * Two overloads exist; the one with resultCache also hands over the full mutable card list,
     * not only the latest card.
     */
    fun onNuiResult(resultCache: MutableList<AudioCardTask.Card>, lastPayload: AudioCardTask.Card)

    fun onNuiResult(lastPayload: AudioCardTask.Card)

    /**
     * Default no-op.
     */
    fun onAudioFileFailed() {}

    /**
     * The session limit was reached.
     */
    fun onSessionLimitReached()

    /**
     * Silence was detected.
     *
     * Default no-op.
     */
    fun onSilenceDetected() {}

    /**
     * Transcription was interrupted for [reason].
     *
     * Default no-op.
     */
    fun onTranscriptionInterrupted(reason: String) {}

    /**
     * The microphone is busy for [reason].
     *
     * Default no-op.
     */
    fun onMicrophoneBusy(reason: String) {}

    /**
     * Switching the realtime language to [attempted] failed; [inEffect]
     * is the language still in use.
     *
     * Default no-op.
     */
    fun onRealtimeLanguageSwitchFailed(attempted: String?, inEffect: String?) {}

    /**
     * The realtime meeting was switched to a new task.
     *
     * Default no-op.
     */
    fun onRealtimeMeetingSwitched(taskMeetingUrl: String, taskId: String, audioLost: Boolean) {}

    /**
     * The requested realtime language was rejected.
     *
     * Default no-op.
     */
    fun onRealtimeLanguageRejected(rejected: String) {}
}
