package com.bravavio.aiows.android.common.alibaba

import android.content.Context

/**
 * Makes the speech activity detector used on recorded PCM: the Silero VAD model, loaded lazily on
 * the first audio it gets.
 */
object SpeechDetectorProvider {
    fun create(context: Context): SpeechActivityDetector? = SileroVadDetector(context)
}
