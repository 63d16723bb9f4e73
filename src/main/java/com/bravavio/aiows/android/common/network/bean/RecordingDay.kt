/*
 * Holds one recording day as Gson reads it from JSON: the day's metadata, per-status counts, a
 * summary, and key and other event cards, plus optional sync, paging and language details.
 * @SerializedName maps the snake_case JSON keys onto the camelCase properties.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.ainote.AiNoteLanguage

/**
 * Every property from asOf onward has a default of null, so Kotlin callers may leave those out.
 * The class has no no-argument constructor, so Gson may build it without calling the constructor;
 * then those defaults are not applied, and any missing key leaves its field null.
 */
data class RecordingDay(
    val date: String,
    @SerializedName("time_zone")
    val timeZone: String,
    val language: String,
    @SerializedName("recording_source")
    val recordingSource: Int,
    @SerializedName("last_received_at")
    val lastReceivedAt: String?,
    val counts: RecordingDayCounts,
    val summary: RecordingDaySummary,
    @SerializedName("classification_fresh")
    val classificationFresh: Boolean,
    @SerializedName("key_events")
    val keyEvents: List<CardVo>,
    @SerializedName("other_events")
    val otherEvents: List<CardVo>,
    @SerializedName("other_total")
    val otherTotal: Int,
    @SerializedName("events_truncated")
    val eventsTruncated: Boolean,
    @SerializedName("as_of")
    val asOf: String? = null,
    val sync: RecordingDaySync? = null,
    @SerializedName("events_page")
    val eventsPage: RecordingDayEventsPage? = null,
    @SerializedName("content_language")
    val contentLanguage: String? = null,
    @SerializedName("content_language_reason")
    val contentLanguageReason: String? = null,
    @SerializedName("ai_note_language")
    val aiNoteLanguage: AiNoteLanguage? = null,
)
