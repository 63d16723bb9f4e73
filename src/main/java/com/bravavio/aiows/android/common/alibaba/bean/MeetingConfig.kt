/*
 * Describes transcription settings for a meeting as a Gson-mapped value; unannotated fields keep
 * their Kotlin names in JSON, so only transcribeLanguage is renamed.
 */
package com.bravavio.aiows.android.common.alibaba.bean

import com.google.gson.annotations.SerializedName

data class MeetingConfig(
    val speakerCount: Int = 0,
    val transcoding: Boolean = false,
    val diarization: Boolean = false,
    val outputLevel: Int = 0,
    val sourceLanguage: String? = null,
    val languageHints: Array<String>? = null,
    val recordingSessionId: String? = null,
    @SerializedName("transcribe_language")
    val transcribeLanguage: String? = null
) {
    companion object {
        /**
         * Preset with two speakers, transcoding and diarization on, output level 2 and a
         * multilingual source with five hints; only the two arguments vary per call.
         */
        fun forPhoneRecording(recordingSessionId: String?, transcribeLanguage: String?): MeetingConfig {
            return MeetingConfig(
                speakerCount = 2,
                transcoding = true,
                diarization = true,
                outputLevel = 2,
                sourceLanguage = "multilingual",
                languageHints = arrayOf("cn", "en", "yue", "ja", "ko"),
                recordingSessionId = recordingSessionId,
                transcribeLanguage = transcribeLanguage
            )
        }
    }
}
