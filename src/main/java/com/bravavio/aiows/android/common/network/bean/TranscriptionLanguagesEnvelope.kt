/*
 * Wraps the language list with a success flag that defaults to false.
 */
package com.bravavio.aiows.android.common.network.bean

data class TranscriptionLanguagesEnvelope(
    val success: Boolean = false,
    val data: TranscriptionLanguagesResponse? = null
)
