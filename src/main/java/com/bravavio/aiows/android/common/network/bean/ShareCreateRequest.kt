/*
 * Share creation request body where source_sub_id is optional and link_version defaults to 2 if
 * not given.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class ShareCreateRequest(
    @SerializedName("source_type") val sourceType: String,
    @SerializedName("source_id") val sourceId: String,
    @SerializedName("source_sub_id") val sourceSubId: String? = null,
    @SerializedName("link_version") val linkVersion: Int = 2,
)
