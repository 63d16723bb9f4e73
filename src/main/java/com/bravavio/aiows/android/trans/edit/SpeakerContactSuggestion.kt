/*
 * One suggested speaker contact: id, display name and a self flag defaulting false.
 */
package com.bravavio.aiows.android.trans.edit

data class SpeakerContactSuggestion(
    val contactId: String,
    val name: String,
    val isSelf: Boolean = false,
)
