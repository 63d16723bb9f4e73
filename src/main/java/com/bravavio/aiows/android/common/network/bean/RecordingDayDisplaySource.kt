/*
 * Holds the nullable title, info_title and digest strings used as a day's display source; it is
 * Serializable like its holder.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecordingDayDisplaySource(
    val title: String?,
    @SerializedName("info_title")
    val infoTitle: String?,
    val digest: String?,
) : Serializable
