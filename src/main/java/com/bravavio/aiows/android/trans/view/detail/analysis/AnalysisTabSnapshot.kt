/*
 * Holds, as read-only properties, the fields AnalysisTabState keeps apart from fallbackLabel;
 * every field except key, label and status may be null.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisCustomSpec
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisResult

data class AnalysisTabSnapshot(
    val componentKey: String,
    val label: String,
    val customSpec: ComponentAnalysisCustomSpec?,
    val status: AnalysisStatus,
    val result: ComponentAnalysisResult?,
    val normalized: NormalizedAnalysisResult?,
    val errorMessage: String?,
)
