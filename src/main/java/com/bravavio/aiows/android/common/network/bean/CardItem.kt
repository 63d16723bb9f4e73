/*
 * Holds one card as Gson reads it from JSON. Most property names match their keys as written,
 * while recording_source is parsed through RecordingSourceAdapter into a nullable Int.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CardItem(
    val card_type: String?,
    val type: String?,
    val user_id: String,
    var card_id: String,
    var title: String?,
    val created_at: String,
    val updated_at: String?,
    val embedding: String?,
    var payload: Payload,
    @JsonAdapter(RecordingSourceAdapter::class)
    @SerializedName("recording_source")
    val recordingSource: Int? = null
) : Serializable
