/*
 * Decides when an analysis failure counts as AI-analysis quota exhaustion, and maps the
 * subscription upsell policy to the primary action on the analysis screen. It also copies a tab's
 * analysis state into a snapshot and back again, so that a rejected submission can be rolled back.
 * During a rollback, tabs with a snapshot get their earlier fields back and are rendered again,
 * while tabs without one are removed through a callback.
 */
@file:JvmName("AnalysisQuotaExhaustionPolicyKt")

package com.bravavio.aiows.android.trans.view.detail.analysis

import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisCallResult
import com.bravavio.aiows.android.subscription.QuotaUpsellPolicy

private const val HTTP_TOO_MANY_REQUESTS = 429

/**
 * Both checks must match: a 429 status with any other code, or this code with any other status,
 * returns false.
 */
internal fun isAiAnalysisQuotaExhausted(failure: ComponentAnalysisCallResult.Failure): Boolean =
    failure.httpStatus == HTTP_TOO_MANY_REQUESTS && failure.code == "quota/ai-analysis-exhausted"

internal fun analysisQuotaPrimaryAction(
    status: SubscriptionStatusResponse?,
    platformAvailable: Boolean,
): AnalysisQuotaPrimaryAction = when (QuotaUpsellPolicy.action(platformAvailable, status)) {
    QuotaUpsellPolicy.Action.HIDDEN -> AnalysisQuotaPrimaryAction.NONE
    QuotaUpsellPolicy.Action.CONSULT -> AnalysisQuotaPrimaryAction.CONSULT
    QuotaUpsellPolicy.Action.UPGRADE -> AnalysisQuotaPrimaryAction.UPGRADE
    QuotaUpsellPolicy.Action.MANAGE -> AnalysisQuotaPrimaryAction.MANAGE
}

/**
 * Copies seven fields; restore writes back exactly the same seven, so the two functions must
 * change together.
 */
internal fun AnalysisTabState.snapshot(): AnalysisTabSnapshot =
    AnalysisTabSnapshot(
        componentKey = componentKey,
        label = label,
        customSpec = customSpec,
        status = status,
        result = result,
        normalized = normalized,
        errorMessage = errorMessage,
    )

internal fun AnalysisTabState.restore(snapshot: AnalysisTabSnapshot) {
    componentKey = snapshot.componentKey
    label = snapshot.label
    customSpec = snapshot.customSpec
    status = snapshot.status
    result = snapshot.result
    normalized = snapshot.normalized
    errorMessage = snapshot.errorMessage
}

/**
 * A null snapshot means the state has nothing to go back to, so it is removed instead of restored.
 */
internal fun recoverRejectedAnalysisSubmission(
    entries: List<Pair<AnalysisTabState, AnalysisTabSnapshot?>>,
    removeNewState: (AnalysisTabState) -> Unit,
    renderRestoredState: (AnalysisTabState) -> Unit,
) {
    entries.forEach { (state, snapshot) ->
        if (snapshot == null) {
            removeNewState(state)
        } else {
            // The restore comes before the render, so the render sees the earlier field values.
            state.restore(snapshot)
            renderRestoredState(state)
        }
    }
}
