/*
 * Indexes a finished recording file as a pending phone card for the epoch's owner and returns that
 * card. The file is hashed and its size checked before anything is stored. The card is written to
 * the journal only if the account epoch is still current when the write is committed.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.audio.RecordingVoiceInspection
import com.bravavio.aiows.android.common.utils.TimeUtils

import java.io.IOException

private suspend fun rememberCompletedCard(
    context: Context,
    epoch: AccountEpochToken,
    path: String,
    sessionId: String,
    meetingTimeMs: Long,
    durationMs: Long,
    language: String?,
    existingCardId: String?,
    voiceInspection: RecordingVoiceInspection,
    preserveUnknownSource: Boolean,
): PendingPhoneCard {
    PendingPhoneCards.requireCurrent(context, epoch)
    val file = PendingPhoneCards.recordingFile(context, path)
        ?: throw IOException("Completed recording file unavailable")
    // Size is taken before hashing so that the check after building the card can see whether the
    // file grew or shrank while sha256 read it.
    val size = file.length()
    val card = PendingPhoneCard(
        owner = epoch.ownerFingerprint,
        sessionId = sessionId,
        localPath = file.path,
        fileSize = size,
        sha256 = PendingPhoneCards.sha256(file),
        title = TimeUtils.formatDateTimeString(meetingTimeMs),
        meetingTimeMs = meetingTimeMs,
        durationMs = durationMs,
        language = language,
        cardId = existingCardId,
        capturedVoiceInspection = voiceInspection,
        preserveUnknownSource = preserveUnknownSource,
    )
    // A length change means the stored hash and size may not describe the same bytes, so indexing
    // fails rather than journaling the card.
    if (file.length() != size) throw IOException("Recording changed while indexing")
    var pending: PendingPhoneCard? = null
    // remember runs inside commitIfCurrent, so the journal is written only while the epoch still
    // matches, and the result leaves the lambda through the local var.
    val accepted = AccountEpochGates.get(context).commitIfCurrent(epoch) {
        pending = PendingPhoneCards.journal(context).remember(card)
    }
    if (!accepted) error("Recording producer epoch changed")
    // requireNotNull throws if the commit was accepted but no card was assigned.
    return requireNotNull(pending)
}
