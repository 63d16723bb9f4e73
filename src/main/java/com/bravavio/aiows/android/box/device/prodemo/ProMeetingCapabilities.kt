/*
 * Immutable meeting feature flags. Unlimited recording duration defaults to off, and the
 * language-pair map defaults to empty.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProMeetingCapabilities(
    val guestShares: Boolean,
    val translation: Boolean,
    val translationTargets: Set<String>,
    val recordingDurationUnlimited: Boolean = false,
    val translationLanguagePairs: Map<String, List<String>> = emptyMap(),
)
