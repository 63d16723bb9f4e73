/*
 * Reference to a card with its title, digest and meeting timing, parsed by Gson and Parcelable so
 * it fits in a Bundle; only meeting_time is read through MeetingTimeAdapter.
 */
package com.bravavio.aiows.android.common.network.bean

import android.os.Parcelable

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.utils.MeetingTimeAdapter
import kotlinx.parcelize.Parcelize

@Parcelize
data class Citation(
    @SerializedName("card_id") val cardId: String?,
    @SerializedName("card_type") val cardType: String? = null,
    val title: String? = null,
    val digest: String? = null,
    @SerializedName("meeting_time") @JsonAdapter(MeetingTimeAdapter::class)
    val meetingTime: Long? = null,
    @SerializedName("meeting_duration") val meetingDuration: Long? = null,
) : Parcelable
