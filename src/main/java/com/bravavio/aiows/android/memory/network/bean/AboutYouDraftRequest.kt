package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/** About-you 草稿生成的请求体。 */
data class AboutYouDraftRequest(
    @SerializedName("intro_text") val introText: String,
    @SerializedName("professional_role") val professionalRole: String? = null,
)
