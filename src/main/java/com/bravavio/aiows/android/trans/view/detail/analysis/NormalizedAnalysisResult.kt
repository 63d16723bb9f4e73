/*
 * Bundles one analysis result as status, source, optional title, display sections and diagnostic
 * codes.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

data class NormalizedAnalysisResult(
    val status: AnalysisStatus,
    val source: AnalysisResultSource,
    val displayTitle: String?,
    val sections: List<AnalysisDisplaySection>,
    val diagnostics: Set<AnalysisDiagnosticCode>
)
