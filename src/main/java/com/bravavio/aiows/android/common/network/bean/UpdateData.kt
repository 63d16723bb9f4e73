/*
 * Serializable record whose user and card ids are read from the hyphenated user-id and card-id
 * JSON keys.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UpdateData(
        @SerializedName("user-id") val userId : Int,
        @SerializedName("card-id") val cardId : Int,
        val updated : Int
): Serializable
