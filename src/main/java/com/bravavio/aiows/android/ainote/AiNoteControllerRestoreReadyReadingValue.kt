/*
 * Fetches the AI note view for an id and language using the controller's token.
 */
package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.common.network.ApiClient

internal suspend fun aiNoteControllerRestoreReadyReadingValue(
    id: String,
    language: String,
    controller: AiNoteController,
): AiNoteViewEnvelope {
    // Throws IllegalStateException before any request if the token is null.
    return ApiClient.apiService.getAiNoteView(
        id,
        language,
        null,
        null,
        checkNotNull(controller.token),
    )
}
