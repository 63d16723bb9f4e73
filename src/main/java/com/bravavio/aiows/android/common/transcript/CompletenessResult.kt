package com.bravavio.aiows.android.common.transcript

/**
 * Verdict of a completeness check together with the reasons behind it.
 */
data class CompletenessResult(
    val verdict: Verdict,
    val reasons: List<String>,
)
