/*
 * Writes a server-confirmed recording time into the locally cached copies of one card: the card
 * entity row and the stored detail JSON. A stale runtime or a record no longer bound to it returns
 * false without writing, and this is checked before the transaction and again inside it. Each copy
 * is patched only if it matches the record's card, user, session id and session key. Its time must
 * also still be unknown, or already confirmed at the proposed value. The transaction reports
 * whether the runtime was still current when it finished, and only a true result that survives one
 * more check posts the corrected-time event.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.db.AppDatabase

import androidx.room.withTransaction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies confirmed time fields to the cached card rows in Room. Whether the runtime is still current
 * is checked again after the database reads, and the transaction result reflects it.
 */
internal class Mr20TimeCorrectionCache(
    private val context: Context,
    private val account: AccountEpochToken
) {
    suspend fun apply(
        record: Mr20TimeCorrectionRecord,
        verified: CardVo,
        runtime: Mr20TimeCorrectionRuntime
    ): Boolean = withContext(Dispatchers.IO) {
        // A record without a proposal or identity, or a verified card without a recording context,
        // returns false before the database is opened.
        val proposal = record.state.proposal ?: return@withContext false
        val identity = record.state.identity ?: return@withContext false
        val confirmed = verified.payload.info.recordingContext ?: return@withContext false
        // Rechecked at each stage because the runtime or the record's binding can change while
        // this coroutine is suspended.
        fun current() = runtime.isCurrent() && runtime.binding(record) == Mr20TimeCorrectionRuntime.Binding.CURRENT

        if (!current()) return@withContext false
        val db = AppDatabase.getDatabase(context)
        val saved = db.withTransaction {
            // Checked again inside the transaction so nothing is written if the runtime went stale
            // while waiting for the database.
            if (!current()) return@withTransaction false
            // Card row: patched only when it belongs to this user and the same recording session.
            db.cardEntityDao().queryByCardId(identity.cardId)?.let { entity ->
                if (entity.user_id == runtime.userId && canPatch(entity.payload.info, identity, record.sessionKey, proposal)) {
                    val info = entity.payload.info
                    // This local shadows the class's context field; canPatch already rejected a
                    // null recording context, so the let below always runs. Each confirmed field
                    // replaces the stored one only when non-null, e.g. a null confirmed timeZone
                    // keeps the cached zone.
                    val context = entity.payload.info.recordingContext
                    db.cardEntityDao().insert(entity.copy(payload = entity.payload.copy(info = info.copy(
                        meetingTime = proposal.meetingTimeMs,
                        recordingContext = context?.let { it.copy(
                            timeQuality = "confirmed",
                            rtcStartRaw = confirmed.rtcStartRaw ?: it.rtcStartRaw,
                            recordedEndTime = confirmed.recordedEndTime ?: it.recordedEndTime,
                            timeZone = confirmed.timeZone ?: it.timeZone
                        ) }
                    ))))
                }
            }
            // Detail JSON: patch only the recording fields, and only for the same card, user and session.
            db.cardDetailEntityDao().queryByCardId(identity.cardId, runtime.userId)?.takeIf { runtime.isCurrent() }?.let { row ->
                val root = JsonParser.parseString(row.card_json).asJsonObject
                // If payload, info or recording_context is missing, the detail row is left
                // untouched.
                val info = root.getAsJsonObject("payload")?.getAsJsonObject("info")
                val recording = info?.getAsJsonObject("recording_context")
                if (info != null && recording != null
                    && root.get("card_id")?.asString == identity.cardId
                    && root.get("user_id")?.asString == runtime.userId
                    && recording.get("session_id")?.asString == identity.sessionId
                    && recording.get("session_key")?.asString == record.sessionKey
                    && canPatch(info, proposal)
                ) {
                    // addProperty overwrites existing keys; confirmed fields that are null leave
                    // the current JSON values in place.
                    info.addProperty("meeting_time", proposal.meetingTimeMs)
                    recording.addProperty("time_quality", "confirmed")
                    confirmed.recordedEndTime?.let { recording.addProperty("recorded_end_time", it) }
                    confirmed.rtcStartRaw?.let { recording.addProperty("rtc_start_raw", it) }
                    confirmed.timeZone?.let { recording.addProperty("time_zone", it) }
                    db.cardDetailEntityDao().insert(row.copy(card_json = root.toString()))
                }
            }
            // The result reflects runtime currency at commit, not whether a row was changed, so it
            // can be true even when neither copy matched.
            runtime.isCurrent()
        }
        // Posted only after commit and after another currency check.
        if (saved && runtime.isCurrent()) EventBusUtils.post(AppEvent.Mr20RecordingTimeCorrectedEvent(account, runtime.environment))
        saved
    }

    /**
     * Allows an unknown time with no meeting time, or a repeat of an already confirmed identical
     * time. For example, "confirmed" with meetingTime 1000 against a proposal of 2000 returns
     * false.
     */
    private fun canPatch(info: InfoData, identity: Mr20TimeServerIdentity, sessionKey: String, proposal: Mr20TimeProposal): Boolean {
        val context = info.recordingContext ?: return false
        return context.sessionId == identity.sessionId
            && context.sessionKey == sessionKey
            && (context.timeQuality == "unknown" && info.meetingTime == null
                || context.timeQuality == "confirmed" && info.meetingTime == proposal.meetingTimeMs)
    }

    /**
     * JSON counterpart of the entity check; an explicit JSON null meeting_time counts as absent,
     * and the caller compares ids and session key.
     */
    private fun canPatch(info: JsonObject, proposal: Mr20TimeProposal): Boolean {
        val recording = info.getAsJsonObject("recording_context")
        val quality = recording?.get("time_quality")?.asString
        val startTime = info.get("meeting_time")?.takeUnless { it.isJsonNull }?.asLong
        return quality == "unknown" && startTime == null
            || quality == "confirmed" && startTime == proposal.meetingTimeMs
    }
}
