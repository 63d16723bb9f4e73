/*
 * Holds a nullable applied flag and an initialized_at string, either of which may be absent.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CardReadInitData(
    val applied: Boolean?,
    @SerializedName("initialized_at") val initializedAt: String?
)
