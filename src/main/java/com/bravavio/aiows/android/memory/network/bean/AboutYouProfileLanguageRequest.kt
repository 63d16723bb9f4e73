package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 保存 profile_language。
 */
data class AboutYouProfileLanguageRequest(
    @SerializedName("profile_language") val profileLanguage: String,
)
