/*
 * Gson-mapped confirmation request naming an action and the ids excluded from a selection.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CloudSelectionConfirmation(
    @SerializedName("request_id")
    val requestId: String,
    val action: String,
    @SerializedName("excluded_ids")
    val excludedIds: List<String>
)
