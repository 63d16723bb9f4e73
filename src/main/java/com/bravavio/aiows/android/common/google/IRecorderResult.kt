package com.bravavio.aiows.android.common.google

import com.bravavio.aiows.android.auth.AccountEpochToken

/** Callbacks of a phone microphone recording (PhoneRecorder / OpusRecorderTask). */
interface IRecorderResult {
    /** Captured audio as it arrives, on the recorder thread. */
    fun onRecorderResult(pcmAudioData: ByteArray, opusAudioData: ByteArray?) {}

    fun onRecorderError() {}

    /** The finished recording: its file and the file's bytes in Base64. */
    fun onRecorderComplete(mp3FilePath: String?, mp3AudioBase64: String?) {}

    /**
     * The finished recording with the account token it was captured under. Returns true when the
     * caller is done with the file, so the recorder may delete it; false keeps it.
     */
    fun onRecorderComplete(mp3FilePath: String?, mp3AudioBase64: String?, owner: AccountEpochToken?): Boolean {
        onRecorderComplete(mp3FilePath, mp3AudioBase64)
        return false
    }

    /** The recorder has released the microphone; comes before complete or error. */
    fun onRecorderClosed() {}
}
