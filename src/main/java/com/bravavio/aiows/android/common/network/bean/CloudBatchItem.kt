/*
 * One entry of a cloud batch reply, holding its position, status and current state; only code has
 * a default.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CloudBatchItem(
    @SerializedName("item_id") val itemId: String,
    val position: Int,
    val status: String,
    @SerializedName("current_state") val currentState: String,
    val code: String? = null,
)
