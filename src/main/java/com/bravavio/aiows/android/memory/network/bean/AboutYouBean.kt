package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * About-you 用户偏好 bean。字段一律可空。
 */
data class AboutYouBean(
    /**
     * 用户身份标识。null/空白按缺失处理（见 hasOnboarded）。
     */
    @SerializedName("contact_id")
    val contactId: String? = null,
    @SerializedName("summary") val summary: String? = null,
    @SerializedName("names") val names: List<String>? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("generated_at") val generatedAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("professional_role") val professionalRole: String? = null,
    @SerializedName("intro_profile") val introProfile: String? = null,
    @SerializedName("profile_status") val profileStatus: String? = null,
    // 资料语言：与本地当前语言不同时由客户端刷新一次。
    @SerializedName("profile_language") val profileLanguage: String? = null,
    @SerializedName("summary_language") val summaryLanguage: String? = null,
) {
    /**
     * 显示名非空且 contact_id 非空白时视为已完成。
     */
    fun hasOnboarded(): Boolean = !names.isNullOrEmpty() && !contactId.isNullOrBlank()
}
