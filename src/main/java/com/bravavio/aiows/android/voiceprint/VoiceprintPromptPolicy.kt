/*
 * Pure rules for when to show voiceprint enrollment prompts and entry points.
 */
package com.bravavio.aiows.android.voiceprint

internal object VoiceprintPromptPolicy {
    fun shouldOfferAfterSelfNamed(
        savedNames: Collection<String>,
        meKey: String?,
        isSelfEnrolled: Boolean,
        alreadyPrompted: Boolean,
    ): Boolean {
        if (isSelfEnrolled || alreadyPrompted) return false
        // A null or blank meKey never offers; names compare trimmed and case-insensitively, so
        // saved " Me " matches "me".
        val me = meKey?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        return savedNames.any { it.trim().equals(me, ignoreCase = true) }
    }

    fun shouldShowEntry(
        enrolled: Boolean,
        transcribed: Boolean,
        sampleCard: Boolean,
    ): Boolean = !enrolled && transcribed && !sampleCard
}
