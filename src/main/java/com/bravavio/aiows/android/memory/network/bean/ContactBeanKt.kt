/*
 * Maps a contact's summary text, meeting count and server summary_update_state into a status, a
 * hint and a polling decision. The ContactBean extensions feed the plain compute functions from
 * relationshipDiagnosis, summaryOrEmpty and meetingCount.
 */
@file:JvmName("ContactBeanKt")

package com.bravavio.aiows.android.memory.network.bean

fun computeContactSummaryStatus(
    hasSummary: Boolean?,
    meetingCount: Int,
    summary: String,
    updateState: String? = null,
): ContactSummaryStatus =
    when {
        // Order matters: "empty" wins over any text, and non-blank text wins over every later
        // state, so "stale" with text gives READY.
        updateState == "empty" -> ContactSummaryStatus.EMPTY
        summary.isNotBlank() -> ContactSummaryStatus.READY
        updateState == "awaiting_material" -> ContactSummaryStatus.AWAITING_MATERIAL
        updateState == "stale" -> ContactSummaryStatus.STALE
        updateState == "generating" -> ContactSummaryStatus.GENERATING
        // The server reports a summary, but the text is blank, so the result is TOO_QUIET. With no
        // state and no flag, one or more meetings means GENERATING.
        updateState == "ready" || hasSummary == true -> ContactSummaryStatus.TOO_QUIET
        meetingCount >= 1 -> ContactSummaryStatus.GENERATING
        else -> ContactSummaryStatus.EMPTY
    }

fun computeContactSummaryHint(
    state: ContactSummaryStatus,
    stale: Boolean,
    updateState: String?,
): ContactSummaryHint = when {
    // Hints only annotate a READY summary. A known state overrides the stale flag, which decides
    // only for null or unrecognised states.
    state != ContactSummaryStatus.READY -> ContactSummaryHint.NONE
    updateState == "awaiting_material" -> ContactSummaryHint.AWAITING_MATERIAL
    updateState == "stale" -> ContactSummaryHint.STALE
    updateState == "generating" -> ContactSummaryHint.UPDATING
    updateState == "ready" || updateState == "empty" -> ContactSummaryHint.NONE
    stale -> ContactSummaryHint.UPDATING
    else -> ContactSummaryHint.NONE
}

fun ContactBean.summaryStatus(): ContactSummaryStatus =
    computeContactSummaryStatus(
        hasSummary = relationshipDiagnosis?.hasSummary,
        meetingCount = meetingCount(),
        summary = summaryOrEmpty(),
        updateState = relationshipDiagnosis?.summaryUpdateState,
    )

fun ContactBean.isSummaryStale(): Boolean =
    relationshipDiagnosis?.summaryStale == true

fun ContactBean.hasKnownSummaryUpdateState(): Boolean =
    when (relationshipDiagnosis?.summaryUpdateState) {
        "awaiting_material", "empty", "ready", "stale", "generating" -> true
        else -> false
    }

/**
 * Known states decide directly, and any other value falls back to a GENERATING status or the stale
 * flag.
 */
fun ContactBean.needsSummaryPolling(): Boolean =
    when (relationshipDiagnosis?.summaryUpdateState) {
        "awaiting_material", "empty", "ready" -> false
        "generating", "stale" -> true
        else -> summaryStatus() == ContactSummaryStatus.GENERATING || isSummaryStale()
    }
