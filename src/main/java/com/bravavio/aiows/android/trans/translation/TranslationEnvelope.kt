package com.bravavio.aiows.android.trans.translation

/**
 * Response wrapper of the meeting translation endpoints; success defaults to false, so a missing
 * flag reads as failure.
 */
data class TranslationEnvelope(
    val success: Boolean = false,
    val data: TranslationSnapshot? = null,
)
