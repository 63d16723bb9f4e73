/*
 * Holds one local analysis template: its key, title and prompt text.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

data class LocalMeetingAnalysisTemplate(
    val key: String,
    val title: String,
    val promptContent: String
)
