/*
 * One member of a recording sync batch: its session key, its state string and a card id that may
 * be null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingSyncBatchMember(
    @SerializedName("session_key")
    val sessionKey: String,
    val state: String,
    @SerializedName("card_id")
    val cardId: String?
)
