/*
 * Pairs the local templates that were kept with a count of skipped entries.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

data class ParsedLocalTemplates(
    val templates: List<LocalMeetingAnalysisTemplate>,
    val skipped: Int
)
