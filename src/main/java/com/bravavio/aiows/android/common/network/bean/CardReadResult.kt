package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Per-card result of a read request.
 *
 * Fields:
 * - [cardId]: id of the card this result belongs to.
 * - [ok]: server-side success flag.
 * - [readAt]: server read time, parsed by [ServerReadAtAdapter]; may be null.
 * - [code]: optional result code; may be null.
 */
data class CardReadResult(
    @SerializedName("card_id")
    val cardId: String,
    val ok: Boolean,
    @SerializedName("read_at")
    @JsonAdapter(ServerReadAtAdapter::class, nullSafe = false)
    val readAt: ServerReadAt? = null,
    val code: String? = null,
)
