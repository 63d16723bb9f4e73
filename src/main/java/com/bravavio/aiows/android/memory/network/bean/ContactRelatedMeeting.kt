/*
 * Gson-mapped meeting linked to a contact; the meeting time is kept as a raw string and converted
 * only when asked.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.utils.MeetingTimeCodec

data class ContactRelatedMeeting(
    @SerializedName("card_id")
    val cardId: String?,
    @SerializedName("card_type")
    val cardType: String? = null,
    @SerializedName("title")
    val title: String?,
    @SerializedName("digest")
    val digest: String? = null,
    @SerializedName("meeting_time")
    val meetingTime: String? = null,
    @SerializedName("meeting_duration")
    val meetingDuration: Long? = null,
) {
    /**
     * Hands the raw meetingTime to MeetingTimeCodec on every call; nothing is cached, and the
     * result may be null.
     */
    fun meetingTimeMillis(): Long? =
        MeetingTimeCodec.toEpochMillis(meetingTime)
}
