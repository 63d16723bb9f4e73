/*
 * Serializable Gson body holding a rel string, a card_id and a card_type that defaults to null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CardRefData(
    @SerializedName("rel")
    var rel: String,
    @SerializedName("card_id")
    var cardId: String,
    @SerializedName("card_type")
    var cardType: String? = null,
) : Serializable
