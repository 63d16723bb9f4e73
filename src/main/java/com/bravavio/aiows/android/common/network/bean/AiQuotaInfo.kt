/*
 * Carries daily AI quota figures read from snake_case keys; the counts and canSend stay null when
 * absent, while isInternal defaults to false.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AiQuotaInfo(
    @SerializedName("used_today") val usedToday: Long? = null,
    @SerializedName("daily_limit") val dailyLimit: Long? = null,
    @SerializedName("remaining_quota") val remainingQuota: Long? = null,
    @SerializedName("is_internal") val isInternal: Boolean = false,
    @SerializedName("can_send") val canSend: Boolean? = null,
) : Serializable
