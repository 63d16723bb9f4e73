/*
 * Holds three unlimited-benefit switches, each false unless set; the two AI switches map to
 * snake_case JSON keys.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class BenefitUnlimitedFlags(
    val transcription: Boolean = false,
    @SerializedName("ai_messages") val aiMessages: Boolean = false,
    @SerializedName("ai_analyses") val aiAnalyses: Boolean = false
)
