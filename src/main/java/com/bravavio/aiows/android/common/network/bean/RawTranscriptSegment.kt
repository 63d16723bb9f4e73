package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 当前 app 接口侧使用的 raw transcript segment。
 */
data class RawTranscriptSegment(
    /** 转录段顺序号，可空。 */
    val index: Int? = null,
    /** 原始 speaker id，可空。 */
    @SerializedName("original_speaker_id")
    val originalSpeakerId: String? = null,
    /** 当前转录文本是否已定稿，可空。 */
    @SerializedName("is_final")
    val isFinal: Boolean? = null,
    /** speaker id，可空。 */
    @SerializedName("speaker_id")
    val speakerId: String? = null,
    /** speaker id 覆盖字段，可空。 */
    @SerializedName("speaker_id_override")
    val speakerIdOverride: String? = null,
    /** 转录段起始时间，单位毫秒，可空。 */
    @SerializedName("start_ms")
    val startMs: Long? = null,
    /** 转录段起始时间，单位毫秒，可空。 */
    @SerializedName("begin_time")
    val beginTime: Long? = null,
    /** 当前转录段内容文本，可空。 */
    val content: String? = null,
    /** 时间戳，可空。 */
    val time: Long? = null,
    /** speaker 标识，可空。 */
    val speaker: String? = null,
    /** 转录段结束时间，单位毫秒，可空。 */
    @SerializedName("end_ms")
    val endMs: Long? = null,
    /** speaker 名称，可空。 */
    @SerializedName("speaker_name")
    val speakerName: String? = null
) : Serializable
