/*
 * Request body pairing one batch action with card ids, serialized as card_ids.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CardTrashBatchRequest(
    val action: String,

    @SerializedName("card_ids")
    val cardIds: List<String>,
)
