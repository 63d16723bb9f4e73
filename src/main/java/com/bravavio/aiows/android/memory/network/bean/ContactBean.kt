/*
 * Gson-mapped contact record whose helpers pick display values from nullable fields and turn
 * related meetings into Citation objects. A diagnosis count is preferred over the size of the
 * meeting list.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.Citation

/**
 * 联系人条。
 */
data class ContactBean(
    @SerializedName("card_id") val cardId: String,
    @SerializedName("title") val title: String?,
    @SerializedName("payload") val payload: ContactPayload?,
    @SerializedName("relationship_diagnosis") val relationshipDiagnosis: RelationshipDiagnosis?,
    @SerializedName("related_meetings") val relatedMeetings: List<ContactRelatedMeeting>?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("memory_removed") val memoryRemoved: Boolean? = null,
) {
    /**
     * A blank title falls back to the first payload name, and with neither the result is an empty
     * string, not null.
     */
    fun displayName(): String =
        title?.takeIf { it.isNotBlank() } ?: payload?.info?.names?.firstOrNull().orEmpty()

    /**
     * When the diagnosis state is "empty", any summary text still in the payload is ignored.
     */
    fun summaryOrEmpty(): String =
        if (relationshipDiagnosis?.summaryUpdateState == "empty") ""
        else payload?.info?.summary.orEmpty()

    /**
     * A meetingCount of null with three related meetings gives 3, and with both missing the result
     * is 0.
     */
    fun meetingCount(): Int =
        relationshipDiagnosis?.meetingCount ?: relatedMeetings?.size ?: 0

    /**
     * A missing card type becomes "transcript", and a null meeting list yields an empty citation
     * list.
     */
    fun toRelatedCitations(): List<Citation> =
        (relatedMeetings ?: emptyList()).map { m ->
            Citation(
                cardId = m.cardId,
                cardType = m.cardType ?: "transcript",
                title = m.title,
                digest = m.digest,
                meetingTime = m.meetingTimeMillis(),
                meetingDuration = m.meetingDuration,
            )
        }
}
