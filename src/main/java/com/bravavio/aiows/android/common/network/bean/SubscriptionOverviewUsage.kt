package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/** Payload shape returned on overview usage. */
data class SubscriptionOverviewUsage(
    val cycle: String? = null,
    @SerializedName("reset_at")
    val resetAt: String? = null,
    val bonus: SubscriptionOverviewBonus? = null,
    val transcription: SubscriptionOverviewCounter? = null,
    @SerializedName("ai_messages") val aiMessages: SubscriptionOverviewCounter? = null,
    @SerializedName("ai_questions") val aiQuestions: SubscriptionOverviewCounter? = null,
    @SerializedName("ai_analyses") val aiAnalyses: SubscriptionOverviewCounter? = null,
)
