package com.bravavio.aiows.android.home.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.RecordingSourceAdapter

/**
 * 文件离线绑定请求
 *
 * @param cardId 卡片 ID
 * @param objectKey 对象 key
 * @param fileSize 文件大小
 * @param recordingSessionId 录音会话 ID
 * @param flowId flow ID
 * @param recordingSource 录音来源
 * @param transcribeLanguage transcription language code
 * @param durationSec 录音时长（秒）
 * @param confirmLongRecording true 表示用户已确认长录音仍要转录
 * @param resumeCancelledTaskId 要恢复的已取消任务 ID
 */
data class FileOfflineBindRequest(
    @SerializedName("card_id")
    val cardId: String,
    @SerializedName("object_key")
    val objectKey: String,
    @SerializedName("file_size")
    val fileSize: Long,
    @SerializedName("recording_session_id")
    val recordingSessionId: String? = null,
    @SerializedName("flow_id")
    val flowId: String? = null,
    @JsonAdapter(RecordingSourceAdapter::class)
    @SerializedName("recording_source")
    val recordingSource: Int? = null,
    @SerializedName("transcribe_language")
    val transcribeLanguage: String? = null,
    @SerializedName("duration_sec")
    val durationSec: Double? = null,
    @SerializedName("confirm_long_recording")
    val confirmLongRecording: Boolean? = null,
    @SerializedName("resume_cancelled_task_id")
    val resumeCancelledTaskId: String? = null
)
