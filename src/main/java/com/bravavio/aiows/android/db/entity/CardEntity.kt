/*
 * Represents a home card in three forms: a Room row of home_card, a Gson-readable object through
 * the field annotations, and a hand-written Parcelable. Cards built from a network CardVo start
 * with meeting_at 0, and withResolvedMeetingAt returns a copy carrying the computed time. Parcel
 * writing and reading walk the fields in one fixed order, so both must change together.
 */
package com.bravavio.aiows.android.db.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.RecordingSourceAdapter
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.home.filter.MeetingAtResolver
import com.bravavio.aiows.android.trans.stampLocalCacheMetadata
import java.time.Instant
import java.time.ZoneId

/**
 * The DAO's transcript-preserving writes overwrite payload.transcriptSegments in place before the
 * row is stored.
 */
@Entity(tableName = "home_card")
data class CardEntity(
    @PrimaryKey @ColumnInfo(name = "card_id") val card_id: String = "DefaultCardEnity",
    var card_type: String?,
    val type: String?,
    var user_id: String,
    var title: String?,
    val created_at: String,
    val updated_at: String?,
    val embedding: String?,
    @SerializedName("payload")
    var payload: Payload,
    @ColumnInfo(name = "meeting_at") val meeting_at: Long = 0L,
    @JsonAdapter(RecordingSourceAdapter::class)
    @SerializedName("recording_source")
    val recordingSource: Int? = null
) : Parcelable {

    /**
     * Only meeting_at differs in the returned copy. A recording-time bound goes to the resolver
     * only when type is "transcript"; for any other type, including null, it is null. Passing
     * nowMs fixes the clock, so the result repeats.
     */
    fun withResolvedMeetingAt(nowMs: Long = System.currentTimeMillis()): CardEntity =
        copy(
            meeting_at = MeetingAtResolver.resolve(
                rawMeetingTime = payload.info.meetingTime,
                createdAtIso = created_at,
                nowMs = nowMs,
                recordingTimeBeforeMs = if (type == "transcript")
                    DateFormatter.recordingTimeBefore(Instant.ofEpochMilli(nowMs), ZoneId.systemDefault())
                else null
            )
        )

    /**
     * createFromParcel reads in this order: card_id, card_type, type, user_id, title, created_at,
     * updated_at, embedding, payload, meeting_at, then recordingSource.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(card_id)
        parcel.writeString(card_type)
        parcel.writeString(type)
        parcel.writeString(user_id)
        parcel.writeString(title)
        parcel.writeString(created_at)
        parcel.writeString(updated_at)
        parcel.writeString(embedding)
        // writeSerializable needs Payload to be Serializable, and it is read back with a cast.
        parcel.writeSerializable(payload)
        parcel.writeLong(meeting_at)
        // Presence flag first, then the value when present
        if (recordingSource == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(recordingSource)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<CardEntity> {
        override fun createFromParcel(parcel: Parcel): CardEntity {
            // The !! reads throw NullPointerException when card_id, user_id or created_at was
            // written as null. For recordingSource, a flag of 0 gives null; any other flag
            // consumes the next int, so 1 then 7 gives 7.
            return CardEntity(
                card_id = parcel.readString()!!,
                card_type = parcel.readString(),
                type = parcel.readString(),
                user_id = parcel.readString()!!,
                title = parcel.readString(),
                created_at = parcel.readString()!!,
                updated_at = parcel.readString(),
                embedding = parcel.readString(),
                payload = parcel.readSerializable() as Payload,
                meeting_at = parcel.readLong(),
                recordingSource = if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<CardEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val card_type_transcript = "transcript"
        const val card_type_note = "note"
        const val card_type_todo = "todo"
        const val card_type_recording = "TYPE_AUDIO"
        const val card_type_transcript_box = "TYPE_SUB_BOX"

        @JvmField
        val CREATOR: Parcelable.Creator<CardEntity> = Creator()

        /**
         * stampLocalCacheMetadata runs on the CardVo before its fields are copied. meeting_at is
         * not set here and stays at its default 0.
         */
        fun toHomeCardTask(entity: CardVo): CardEntity {
            stampLocalCacheMetadata(entity)
            return CardEntity(
                card_id = entity.card_id,
                type = entity.type,
                card_type = entity.card_type,
                user_id = entity.user_id,
                title = entity.title,
                created_at = entity.created_at,
                updated_at = entity.updated_at,
                embedding = entity.embedding,
                payload = entity.payload,
                recordingSource = entity.recordingSource
            )
        }
    }
}
