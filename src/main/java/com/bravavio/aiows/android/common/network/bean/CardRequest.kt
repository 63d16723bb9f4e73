/*
 * Serializable request body in which every field is nullable and first defaults to false.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * recording_source is converted through RecordingSourceAdapter instead of Gson's default Int
 * handling.
 */
data class CardRequest(
    val type: String?,
    val title: String?,
    val payload: Payload?,
    val first: Boolean? = false,
    @SerializedName("recording_source")
    @JsonAdapter(RecordingSourceAdapter::class)
    val recordingSource: Int? = null,
) : Serializable
