/*
 * Carries the transcription language choices; options is null when not supplied.
 */
package com.bravavio.aiows.android.common.network.bean

data class TranscriptionLanguagesResponse(
    val options: List<TranscriptionLanguageOption>? = null
)
