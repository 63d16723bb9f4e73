package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.utils.MeetingTimeAdapter

/**
 * Meeting fields of a trashed card's `info` object.
 */
data class TrashedCardInfo(
    @SerializedName("meeting_duration") val meetingDuration: Long? = null,
    @SerializedName("meeting_time")
    @JsonAdapter(MeetingTimeAdapter::class)
    val meetingTime: Long? = null,
)
