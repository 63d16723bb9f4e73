package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * 配额检查数据
 * 字段名需要与响应 data 字段严格一致 (snake_case)
 */
data class QuotaCheckData(
    @SerializedName("can_record") val canRecord: Boolean,
    @SerializedName("quota_info") val quotaInfo: QuotaInfo?,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("reason_code") val reasonCode: String? = null,
    @SerializedName("transcription_quota_ok") val transcriptionQuotaOk: Boolean? = null,
    @SerializedName("transcription_quota_reason") val transcriptionQuotaReason: String? = null,
    @SerializedName("ai_quota") val aiQuota: AiQuotaInfo? = null,
    @SerializedName("reset_at") val resetAt: String? = null
) : Serializable
