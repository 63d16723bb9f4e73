package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

// 回收站中的卡片
data class TrashedCardBean(
    @SerializedName("card_id") val cardId: String,
    val type: String? = null,
    val title: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("deleted_at") val deletedAt: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("remaining_days") val remainingDays: Int? = null,
    val payload: TrashedCardPayload? = null,
)
