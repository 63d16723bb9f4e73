package com.bravavio.aiows.android.common.network

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.RecordingSourceAdapter

// ---- Message card request ----

data class MessageCardRequest(
    var type: String? = null,
    val title: String?,
    var payload: Any?,
    @SerializedName("recording_source")
    @JsonAdapter(RecordingSourceAdapter::class)
    val recordingSource: Int? = null
)
