package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.io.Serializable

// 添加 AI 卡片请求体
data class TranscriptCardRequest(
    val card_id: String,
    val type: String?,
    val title: String?,
    val payload: Payload?,
    val first: Boolean? = false,
    // 录音来源,由 RecordingSourceAdapter 负责序列化
    @JsonAdapter(RecordingSourceAdapter::class)
    @SerializedName("recording_source")
    val recordingSource: Int? = null
) : Serializable
