package com.bravavio.aiows.android.trans.translation

/**
 * One translation the user asked for: a target language and scope under a client request id, with
 * the job id the server gave it once known.
 */
data class TranslationIntent(
    val requestId: String,
    val target: String,
    val scope: String = "all",
    val jobId: String? = null,
    val retryFailed: Boolean = false,
)
