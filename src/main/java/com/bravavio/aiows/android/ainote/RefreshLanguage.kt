/*
 * Refreshes the note language through the repository for the given token, using the bound view's
 * context.
 */
package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.ainote.RecordingTitleProjection.Binding
import com.bravavio.aiows.android.auth.AccountEpochToken

internal suspend fun Binding.refreshLanguage(token: AccountEpochToken): AiNoteLanguage = AiNoteLanguageRepository.refresh(view.context, token)
