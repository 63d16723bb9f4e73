/*
 * Carries a share link that Gson reads from JSON, with snake_case keys mapped through
 * SerializedName.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a missing key leaves null.
 */
data class ShareLinkVo(
    @SerializedName("public_id") val publicId: String? = null,
    val url: String? = null,
    @SerializedName("source_type") val sourceType: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val reused: Boolean? = null,
)
