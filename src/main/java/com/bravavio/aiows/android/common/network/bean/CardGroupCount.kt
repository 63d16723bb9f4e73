/*
 * A count attached to an optional from/to pair of strings.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so count falls back to 0.
 */
data class CardGroupCount(
    @SerializedName("from")
    val from: String? = null,
    @SerializedName("to")
    val to: String? = null,
    @SerializedName("count")
    val count: Int = 0
)
