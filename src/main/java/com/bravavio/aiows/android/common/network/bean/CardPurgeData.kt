/*
 * Holds four integer counts, each defaulting to zero, with skippedShared read from skipped_shared.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CardPurgeData(
    val hosts: Int = 0,
    val cards: Int = 0,
    val oss: Int = 0,
    @SerializedName("skipped_shared") val skippedShared: Int = 0
)
