/*
 * Gson request body where names, professional_role and intro_profile are each optional and default
 * to null.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class AboutYouUpdateRequest(
    @SerializedName("names") val names: List<String>? = null,
    @SerializedName("professional_role") val professionalRole: String? = null,
    @SerializedName("intro_profile") val introProfile: String? = null,
)
