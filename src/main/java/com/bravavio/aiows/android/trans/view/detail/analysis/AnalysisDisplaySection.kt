/*
 * Groups display rows under one title and keeps the rows in the order given.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

data class AnalysisDisplaySection(
    val title: String,
    val rows: List<AnalysisDisplayRow>,
)
