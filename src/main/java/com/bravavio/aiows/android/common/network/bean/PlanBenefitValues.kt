/*
 * Carries one tier's benefit limits, read by Gson from snake_case JSON keys.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Each field defaults to null, so keys missing from JSON stay null.
 */
data class PlanBenefitValues(
    @SerializedName("monthly_transcribe_minutes") val monthlyTranscribeMinutes: Int? = null,
    @SerializedName("monthly_ai_msgs") val monthlyAiMsgs: Int? = null,
    @SerializedName("monthly_ai_analyses") val monthlyAiAnalyses: Int? = null,
    @SerializedName("advanced_models") val advancedModels: Boolean? = null,
    val unlimited: BenefitUnlimitedFlags? = null
)
