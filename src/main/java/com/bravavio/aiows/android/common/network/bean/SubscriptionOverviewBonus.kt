/*
 * Holds extra minute and AI message amounts plus an end time kept as an unparsed string; each
 * field may be null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class SubscriptionOverviewBonus(
    @SerializedName("transcription_minutes") val transcriptionMinutes: Long? = null,
    @SerializedName("ai_messages") val aiMessages: Long? = null,
    @SerializedName("valid_until") val validUntil: String? = null
)
