/*
 * Holds one page of cards from a list request, with cursor paging and optional total and group
 * counts.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CardsResponse(
    val success: Boolean,
    val data: List<CardVo>,
    val has_more: Boolean,
    val next_cursor: String?,
    val error: Error? = null,

    @SerializedName("total")
    val total: Int? = null,
    @SerializedName("groups")
    val groups: List<CardGroupCount>? = null
)
