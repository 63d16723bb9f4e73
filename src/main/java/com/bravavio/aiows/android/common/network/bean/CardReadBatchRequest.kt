/*
 * Pairs one read flag with a list of ids serialized under card_ids.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CardReadBatchRequest(
    val read: Boolean,
    @SerializedName("card_ids") val cardIds: List<String>
)
