/*
 * Top-level response; results must be passed explicitly, though it may be null.
 */
package com.bravavio.aiows.android.common.google.network.bean

data class SpeechRecognitionResult(
    val results: List<Result>?,
    val totalBilledTime: String? = null,
    val requestId: String? = null
)
