package com.bravavio.aiows.android.trans.language

/** One language the server can transcribe in: its wire code and its display name. */
data class TranscribeLanguage(
    val code: String,
    val name: String,
)
