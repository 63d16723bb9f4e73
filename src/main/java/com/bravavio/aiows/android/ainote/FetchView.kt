/*
 * Fetches the AI note view for the binding's card through the API service, passing the given job
 * id and account token.
 */
package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.ainote.RecordingTitleProjection.Binding
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient

internal suspend fun Binding.fetchView(
    jobId: String?,
    token: AccountEpochToken
): AiNoteViewEnvelope = ApiClient.apiService.getAiNoteView(card.card_id, null, jobId, null, token)
