/*
 * Remote calls for time correction: fetching a card by its id and sending a recording session's
 * time confirmation, each answer wrapped in a Mr20TimeRemote result.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResult
import com.bravavio.aiows.android.common.network.bean.RecordingSessionTimeConfirmationRequest

internal interface Mr20TimeCorrectionTransport {
    suspend fun card(cardId: String): Mr20TimeRemote<CardVo>
    suspend fun confirm(
        sessionId: String,
        request: RecordingSessionTimeConfirmationRequest,
    ): Mr20TimeRemote<RecordingSessionResult>
}
