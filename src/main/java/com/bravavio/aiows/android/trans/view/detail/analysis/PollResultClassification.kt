/*
 * Pairs a poll outcome kind with optional terminal data and an optional failure message, both null
 * by default.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisData

internal data class PollResultClassification(
    val kind: PollOutcomeKind,
    val terminalData: ComponentAnalysisData? = null,
    val failureMessage: String? = null
)
