/*
 * Holds plan benefit quotas read from JSON through Gson; every field is nullable and defaults to
 * null, so an absent key leaves it unset.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class SubscriptionOverviewBenefits(
    @SerializedName("transcription_minutes") val transcriptionMinutes: Long? = null,
    @SerializedName("ai_messages") val aiMessages: Long? = null,
    @SerializedName("ai_questions") val aiQuestions: Long? = null,
    @SerializedName("ai_analyses") val aiAnalyses: Long? = null,
    @SerializedName("advanced_models") val advancedModels: Boolean? = null,
    val unlimited: BenefitUnlimitedFlags? = null
)
