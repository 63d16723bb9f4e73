package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * 配额信息
 * 字段名需要与 quota_info 字段严格一致 (snake_case)
 */
data class QuotaInfo(
    @SerializedName("used_seconds") val usedSeconds: Long,
    @SerializedName("remaining_seconds") val remainingSeconds: Long?,
    @SerializedName("daily_limit") val dailyLimit: Long?,
    @SerializedName("is_internal") val isInternal: Boolean
) : Serializable
