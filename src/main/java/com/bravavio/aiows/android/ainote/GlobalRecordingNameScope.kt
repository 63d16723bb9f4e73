/*
 * Groups account, card id, source title, policy, language and target values; data-class equality
 * compares every field.
 */
package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.auth.AccountEpochToken

data class GlobalRecordingNameScope(
    val account: AccountEpochToken,
    val cardId: String,
    val sourceTitle: String,
    val automatic: Boolean?,
    val policy: String,
    val appLanguage: String,
    val target: String?
)
