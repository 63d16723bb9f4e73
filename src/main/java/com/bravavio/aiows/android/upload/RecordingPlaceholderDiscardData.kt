/*
 * Gson model of a discard result; each field goes through a strict adapter, so a JSON value of the
 * wrong type reads as null instead of being coerced.
 */
package com.bravavio.aiows.android.upload

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class RecordingPlaceholderDiscardData(
    @JsonAdapter(StrictPlaceholderDiscardedBoolean::class)
    val discarded: Boolean? = null,
    @SerializedName("card_id")
    @JsonAdapter(StrictPlaceholderIdString::class)
    val cardId: String? = null,
    @SerializedName("recording_session_id")
    @JsonAdapter(StrictPlaceholderIdString::class)
    val recordingSessionId: String? = null,
    @SerializedName("already_discarded")
    @JsonAdapter(StrictPlaceholderDiscardedBoolean::class)
    val alreadyDiscarded: Boolean? = null,
)
