/*
 * Builds the result maps and filtered data used to restore analysis results from a
 * ComponentAnalysisData response. Requested component names are trimmed, and blank ones are
 * dropped, before any comparison.
 */
@file:JvmName("AnalysisRestoreLogicKt")

package com.bravavio.aiows.android.trans.view.detail.analysis

import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisData
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisResult

internal fun mergedRestorableAnalysisResults(
    data: ComponentAnalysisData,
): Map<String, ComponentAnalysisResult> = buildMap {
    putAll(data.latestResultsByComponent.orEmpty())
    // Results are added after the latest results, so results wins for a shared key: latest
    // {a:A1,b:B1} plus results {a:A2} gives {a:A2,b:B1}.
    putAll(data.results.orEmpty())
}

internal fun retainedAnalysisResultsWhileRunning(
    data: ComponentAnalysisData,
): Map<String, ComponentAnalysisResult> {
    val requested = normalizedRequestedAnalysisKeys(data.requestedComponents)
    return data.latestResultsByComponent.orEmpty()
        .filterKeys { key -> key !in requested }
}

internal fun normalizedRequestedAnalysisKeys(
    requestedComponents: List<String>?,
): Set<String> = requestedComponents.orEmpty()
    .asSequence()
    .map(String::trim)
    .filter(String::isNotBlank)
    .toSet()

internal fun appliesTopLevelAnalysisFailure(
    componentKey: String,
    requestedComponents: Set<String>,
    topFailed: Boolean,
): Boolean = topFailed && componentKey in requestedComponents

internal fun analysisDataForRestoringComponent(
    data: ComponentAnalysisData,
    componentKey: String,
): ComponentAnalysisData {
    val requested = normalizedRequestedAnalysisKeys(data.requestedComponents)
        .filter { it == componentKey }
    return data.copy(
        requestedComponents = requested,
        results = data.results?.filterKeys { it == componentKey },
        latestResultsByComponent = data.latestResultsByComponent?.filterKeys { it == componentKey },
    )
}
