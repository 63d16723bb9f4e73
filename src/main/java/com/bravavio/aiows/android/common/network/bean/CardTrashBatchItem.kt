package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Per-card result of a batch trash request.
 */
data class CardTrashBatchItem(
    /**
     * May be absent from the response.
     */
    @SerializedName("card_id")
    val cardId: String? = null,

    val ok: Boolean = false,

    val code: String? = null,
)
