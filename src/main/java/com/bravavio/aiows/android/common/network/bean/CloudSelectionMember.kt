/*
 * Gson-mapped item with a string id and an is_sample flag that defaults to false.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CloudSelectionMember(
    val id: String,
    @SerializedName("is_sample")
    val isSample: Boolean = false,
)
