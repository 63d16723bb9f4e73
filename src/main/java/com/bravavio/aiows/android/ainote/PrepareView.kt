package com.bravavio.aiows.android.ainote

import androidx.lifecycle.LifecycleOwner

import com.bravavio.aiows.android.ainote.RecordingTitleProjection.Binding
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MutationAuthorization

// current: the caller's check that this request still belongs to the live binding
internal suspend fun Binding.prepareView(
    id: String,
    token: AccountEpochToken,
    ticket: Int,
    owner: LifecycleOwner,
    current: (Int, LifecycleOwner, AccountEpochToken) -> Boolean
): AiNoteViewEnvelope = ApiClient.apiService.prepareAiNoteView(
    card.card_id,
    mapOf("client_request_id" to id, "retry" to false),
    token,
    MutationAuthorization { current(ticket, owner, token) && AiConsentGate.isAccepted() }
)
