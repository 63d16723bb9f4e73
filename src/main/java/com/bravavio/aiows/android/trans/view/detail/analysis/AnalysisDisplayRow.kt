/*
 * Holds one label and value pair to display; the value type defaults to TEXT, refs default to an
 * empty list, and the translation kind defaults to null.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisDisplayRef

data class AnalysisDisplayRow(
    val label: String,
    val value: String,
    val valueType: AnalysisValueType = AnalysisValueType.TEXT,
    val refs: List<ComponentAnalysisDisplayRef> = emptyList(),
    val translationKind: String? = null,
)
