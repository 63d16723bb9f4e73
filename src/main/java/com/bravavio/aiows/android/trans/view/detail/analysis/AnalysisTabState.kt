/*
 * Mutable per-tab analysis record; a new instance starts LOADING, with no spec, result, normalized
 * data or error.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisCustomSpec
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisResult

data class AnalysisTabState(
    var componentKey: String,
    var label: String,
    val fallbackLabel: String = label,
    var customSpec: ComponentAnalysisCustomSpec? = null,
    var status: AnalysisStatus = AnalysisStatus.LOADING,
    var result: ComponentAnalysisResult? = null,
    var normalized: NormalizedAnalysisResult? = null,
    var errorMessage: String? = null,
)
