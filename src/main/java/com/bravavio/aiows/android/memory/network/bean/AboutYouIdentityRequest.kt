package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 身份确认：names + professional_role（单字符串）。
 */
data class AboutYouIdentityRequest(
    @SerializedName("names") val names: List<String>,
    @SerializedName("professional_role") val professionalRole: String?,
)
