/*
 * Pairs one list of contact suggestions with a nullable cursor string.
 */
package com.bravavio.aiows.android.trans.edit

data class SpeakerSuggestionPage(
    val items: List<SpeakerContactSuggestion>,
    val nextCursor: String?,
)
