/*
 * Immutable value grouping the current meeting, busy and message status, capabilities, translation
 * settings and result, and preparation flags; with all defaults, ProMeetingState() describes an
 * empty state.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal data class ProMeetingState(
    val meeting: ProMeeting? = null,
    val busy: Boolean = false,
    val messageRes: Int? = null,
    val capabilities: ProMeetingCapabilities? = null,
    val translationSelected: Boolean = false,
    val translationSource: String? = null,
    val translationTarget: String = "en",
    val translation: ProTranslationSnapshot? = null,
    val translationReadFailed: Boolean = false,
    val preparationPending: Boolean = false,
    val preparationShareBlocked: Boolean = false,
)
