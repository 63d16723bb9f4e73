/*
 * Turns one JSON object into a Payload, reading most fields from the nested "info" object first
 * and falling back to the same key at the top level. Status fields are read from the nested "temp"
 * object the same way. Lists and nested objects are handed to WireGson.instance, and "content"
 * goes either to Gson or to TranscriptCardHelper.parseContentString. After the Payload is built, a
 * second pass over the raw "content", "info.final" and "temp" elements sets
 * hasDevelopedCloudContent, which is not a constructor argument.
 */
package com.bravavio.aiows.android.common.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.common.network.bean.ActionItem
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.network.bean.CustomData
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.LinksData
import com.bravavio.aiows.android.common.network.bean.PersonData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.RecordingAudioManifest
import com.bravavio.aiows.android.common.network.bean.RecordingContext
import com.bravavio.aiows.android.common.network.bean.RetranscribeData
import com.bravavio.aiows.android.common.network.bean.TempData
import com.bravavio.aiows.android.common.network.bean.TranscriptSegment
import com.bravavio.aiows.android.common.utils.MeetingTimeCodec
import com.bravavio.aiows.android.trans.longrecording.TranscriptionReviewData
import java.lang.reflect.Type

// payload 反序列化器：优先读取 info / temp 内的字段，缺失时回退到顶层字段。
class PayloadDeserializer : JsonDeserializer<Payload> {
    /**
     * Reads the raw tree twice: once to fill the Payload fields, and again after construction to
     * decide hasDevelopedCloudContent. The context argument is never used, so every nested value
     * goes through WireGson.instance instead.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Payload {
        // A null json leaves obj and infoObj null, so every lookup falls through to null or to its
        // default, such as a meetingTaskStatus of 2. A non-null element that is not an object
        // fails in asJsonObject.
        val obj = json?.asJsonObject
        val infoObj = obj?.get("info")?.takeIf { it.isJsonObject }?.asJsonObject

        // Skips a JSON null in info and then tries the top level. A present, non-null info value
        // wins even when it is an empty string, e.g. info.title "" with top-level title "A" yields
        // "".
        fun getStringValue(key: String): String? {
            val element = infoObj?.get(key)?.takeIf { !it.isJsonNull }
            if (element != null) {
                return element.asString
            }
            return obj?.get(key)?.takeIf { !it.isJsonNull }?.asString
        }

        val title = getStringValue("title")
        val markdown = getStringValue("markdown")
        val summary = getStringValue("summary")
        // digest is read only from info, and category below only from the top level, so neither
        // has a fallback.
        val digest = infoObj?.get("digest")?.takeIf { !it.isJsonNull }?.asString
        val category = obj?.get("category")?.takeIf { !it.isJsonNull }?.asString

        val actionItemsType = object : TypeToken<List<ActionItem>>() {}.type
        // Unlike getStringValue, the fallback here happens only when info lacks the key. An
        // explicit JSON null in info.action_items is passed on and does not reach the top level.
        val actionItemsElement = infoObj?.get("action_items") ?: obj?.get("action_items")
        val actionItems = WireGson.instance.fromJson<List<ActionItem>>(actionItemsElement, actionItemsType)

        val itemsType = object : TypeToken<List<String>>() {}.type
        // items and done are read from info only, and a missing key passes null straight to
        // fromJson.
        val items = WireGson.instance.fromJson<List<String>>(infoObj?.get("items"), itemsType)

        val doneType = object : TypeToken<List<Int>>() {}.type
        val doneList = WireGson.instance.fromJson<List<Int>>(infoObj?.get("done"), doneType)

        // recording_audio_file_name: 可能在 audio_ref 内，也可能是顶层字段
        val recordingAudioFileName = infoObj?.get("audio_ref")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("recording_audio_file_name")
            ?.takeIf { !it.isJsonNull }
            ?.asString
            ?: obj?.get("recording_audio_file_name")?.takeIf { !it.isJsonNull }?.asString

        // The top-level meeting_time is tried only when decoding the info value gives null,
        // whether the key is absent or the codec rejects it.
        val meetingTime = MeetingTimeCodec.toEpochMillis(
            infoObj?.get("meeting_time")
        ) ?: MeetingTimeCodec.toEpochMillis(
            obj?.get("meeting_time")
        )
        val meetingDuration = infoObj?.get("meeting_duration")?.takeIf { !it.isJsonNull }?.asLong
            ?: obj?.get("meeting_duration")?.takeIf { !it.isJsonNull }?.asLong
        val meetingTaskUrl = infoObj?.get("meeting_task_url")?.takeIf { !it.isJsonNull }?.asString
            ?: obj?.get("meeting_task_url")?.takeIf { !it.isJsonNull }?.asString
        val meetingTaskId = infoObj?.get("meeting_task_id")?.takeIf { !it.isJsonNull }?.asString
            ?: obj?.get("meeting_task_id")?.takeIf { !it.isJsonNull }?.asString
        // temp.meeting_task_status / temp.meeting_task_status_text：同样兼容顶层字段
        val tempObj = obj?.get("temp")?.takeIf { it.isJsonObject }?.asJsonObject
        // Reads temp first and then the top level. When both are missing or JSON null, it defaults
        // to 2.
        val meetingTaskStatus = tempObj?.get("meeting_task_status")
            ?.takeIf { !it.isJsonNull }?.asInt
            ?: obj?.get("meeting_task_status")?.takeIf { !it.isJsonNull }?.asInt
            ?: 2
        val meetingTaskStatusText = tempObj?.get("meeting_task_status_text")
            ?.takeIf { !it.isJsonNull }?.asString
            ?: obj?.get("meeting_task_status_text")?.takeIf { !it.isJsonNull }?.asString
        val subType = infoObj?.get("sub_type")?.takeIf { !it.isJsonNull }?.asString
            ?: obj?.get("sub_type")?.takeIf { !it.isJsonNull }?.asString
        val origin = infoObj?.get("origin")?.takeIf { !it.isJsonNull }?.asString
            ?: obj?.get("origin")?.takeIf { !it.isJsonNull }?.asString
        // These fall back to the top level only when info lacks the key. If info holds a number or
        // a blank string, the result is null and the top level is not consulted.
        val deviceMeetingId = deviceString(infoObj, obj, "device_meeting_id")
        val liveTranscriptState = deviceString(infoObj, obj, "live_transcript_state")
        val liveAudioState = deviceString(infoObj, obj, "live_audio_state")
        // Only a real JSON boolean counts, so a string "true" or the number 1 yields null.
        val liveTranscriptAudioAligned = infoObj
            ?.get("live_transcript_audio_aligned")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean
        // Blank strings are treated as absent, and there is no top-level fallback for either
        // language.
        val sourceLanguage = infoObj
            ?.get("source_language")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.takeIf { it.isNotBlank() }
        val transcribeLanguage = infoObj
            ?.get("transcribe_language")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.takeIf { it.isNotBlank() }
        // runCatching turns a malformed retranscribe object into null instead of failing the whole
        // payload. custom, people and audio_ref below have no such guard.
        val retranscribe = tempObj
            ?.get("retranscribe")
            ?.let { runCatching { WireGson.instance.fromJson(it, RetranscribeData::class.java) }.getOrNull() }

        // A JSON null under info.people stops the fallback, and takeIf then turns it into null.
        val people = infoObj?.get("people") ?: obj?.get("people")
        val peopleData = people?.takeIf { !it.isJsonNull }?.let { it ->
            WireGson.instance.fromJson<List<PersonData>>(
                it,
                object : TypeToken<List<PersonData>>() {}.type
            )
        }

        val customElement = infoObj?.get("custom") ?: obj?.get("custom")
        val customData = customElement?.takeIf { !it.isJsonNull }?.let {
            WireGson.instance.fromJson(it, CustomData::class.java)
        }

        // The two sources use different keys: info.audio_ref, or top-level audio_info when info
        // has no audio_ref.
        val audioRef = (infoObj?.get("audio_ref") ?: obj?.get("audio_info"))?.takeIf { !it.isJsonNull }?.let {
            WireGson.instance.fromJson(it, AudioRefData::class.java)
        }
        val contentElement = obj?.get("content")
        // Only a JSON array is parsed as segments. Anything else, including a missing or JSON-null
        // content, goes to parseContentString, receiving null in those two cases.
        val contentList = when {
            contentElement != null && contentElement.isJsonArray -> {
                WireGson.instance.fromJson<List<TranscriptSegment>>(
                    contentElement,
                    object : TypeToken<List<TranscriptSegment>>() {}.type
                )
            }
            else -> TranscriptCardHelper.parseContentString(
                contentElement?.takeIf { !it.isJsonNull }?.asString
            )
        }

        // When no audio object exists but a file name was found in info.audio_ref or at the top
        // level, an AudioRefData is built from fixed constructor values plus that name. With
        // neither, audioRef stays null.
        val audioRefResult = audioRef ?: if (recordingAudioFileName != null) {
            AudioRefData(
                0L,
                "mp3",
                1,
                16000,
                null,
                recordingAudioFileName = recordingAudioFileName
            )
        } else {
            null
        }

        // markdown is passed both inside InfoData and as a top-level Payload field.
        val payload = Payload(
            category = category,
            info = InfoData(
                title = title,
                summary = summary,
                digest = digest,
                markdown = markdown,
                items = items,
                done = doneList,
                actionItems = actionItems,
                subType = subType,
                origin = origin,
                recordingContext = WireGson.instance.fromJson(
                    infoObj?.get("recording_context"),
                    RecordingContext::class.java
                ),
                audioManifest = WireGson.instance.fromJson(
                    infoObj?.get("audio_manifest"),
                    RecordingAudioManifest::class.java
                ),
                recordingMode = infoObj
                    ?.get("recording_mode")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                    ?.asString,
                meetingTime = meetingTime,
                meetingDuration = meetingDuration,
                deviceMeetingId = deviceMeetingId,
                liveTranscriptState = liveTranscriptState,
                liveAudioState = liveAudioState,
                finalFlag = infoObj
                    ?.get("final")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                    ?.asBoolean,
                isSample = infoObj?.get("is_sample")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean,
                sourceLanguage = sourceLanguage,
                transcribeLanguage = transcribeLanguage,
                meetingTaskId = meetingTaskId,
                meetingTaskUrl = meetingTaskUrl,
                liveTranscriptAudioAligned = liveTranscriptAudioAligned,
                audioRef = audioRefResult,
                speakers = peopleData,
                custom = customData
            ),
            temp = TempData(
                meetingSummaryNeedsRefresh = tempObj
                    ?.get("meeting_summary_needs_refresh")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                    ?.asBoolean,
                transcriptionReview = WireGson.instance.fromJson(
                    tempObj?.get("transcription_review"),
                    TranscriptionReviewData::class.java
                ),
                meetingTaskStatus = meetingTaskStatus,
                meetingTaskStatusText = meetingTaskStatusText,
                retranscribe = retranscribe
            ),
            links = obj?.get("links")?.takeIf { !it.isJsonNull }?.let {
                // links is taken only from the top level.
                WireGson.instance.fromJson(it, LinksData::class.java)
            },
            transcriptSegments = contentList,
            markdown = markdown
        )

        // An empty JSON array counts as no data, so content [] gives contentHasData false.
        val contentHasData = contentElement != null &&
            !contentElement.isJsonNull &&
            !(contentElement.isJsonArray && contentElement.asJsonArray.isEmpty)
        // String content is checked after trimming. For example, " [] " and "  " count as empty,
        // while a non-empty array or any other string counts as developed.
        val isEmptyContent = when {
            !contentHasData -> true
            contentElement.isJsonPrimitive && contentElement.asJsonPrimitive.isString -> {
                contentElement.asString.trim() in setOf("", "[]")
            }
            else -> false
        }
        // This is looser than finalFlag, which accepts only booleans. true, "yes" and 1 all give
        // true here, while false, JSON null or a missing key give false.
        val finalRawData = infoObj
            ?.get("final")
            ?.takeIf { !it.isJsonNull && (!it.isJsonPrimitive || !it.asJsonPrimitive.isBoolean || it.asBoolean) } != null
        // Only the presence of a non-null value under these temp keys matters; the value itself is
        // never inspected.
        val developedFieldNames = listOf(
            "recalc_status",
            "recalc_started_at",
            "recalc_completed_at",
            "transcription_review"
        )
        // Any one signal is enough. For example, empty content with info.final false still counts
        // as developed if temp.recalc_status holds any non-null value.
        payload.hasDevelopedCloudContent = !isEmptyContent ||
            finalRawData ||
            developedFieldNames.any { fieldName ->
                tempObj?.get(fieldName)?.takeIf { !it.isJsonNull } != null
            }

        return payload
    }

    /**
     * Prefers the info key whenever it exists, even with an unusable value, and accepts only
     * non-blank JSON strings. Everything else gives null.
     */
    private fun deviceString(
        infoObj: JsonObject?,
        obj: JsonObject?,
        key: String
    ): String? = (infoObj?.get(key) ?: obj?.get(key))
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
        ?.takeIf { it.isNotBlank() }
}
