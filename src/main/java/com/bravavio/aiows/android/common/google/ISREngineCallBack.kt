package com.bravavio.aiows.android.common.google

/** Result of SpeechRecognitionEngine.audioToText. */
interface ISREngineCallBack {
    fun onResponse(transcript: String)

    /** [retryable]: the same audio may succeed if sent again (network or server trouble). */
    fun onFailure(retryable: Boolean)
}
