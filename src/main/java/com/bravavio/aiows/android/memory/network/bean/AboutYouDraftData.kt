package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/** About-you 草稿返回的 data 字段。 */
data class AboutYouDraftData(
    @SerializedName("draft") val draft: String? = null,
)
