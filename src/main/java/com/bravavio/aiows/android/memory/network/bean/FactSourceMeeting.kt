package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/** fact 响应里的来源会议 */
data class FactSourceMeeting(
    @SerializedName("card_id")      val cardId: String?,
    @SerializedName("title")        val title: String?,
    @SerializedName("meeting_time") val meetingTime: String?,
)
