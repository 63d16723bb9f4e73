/*
 * Applies a CardFilterQuery locally, with one matches overload for each record type. Each overload
 * maps the record to a source and derives its meeting time and duration. It then checks the shared
 * time and duration bounds before applying the status rule.
 */
package com.bravavio.aiows.android.home.filter

import com.bravavio.aiows.android.common.service.PendingPhoneCard
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.time.Instant
import java.time.ZoneId

/**
 * Local filtering of DB and phone recordings against a card filter query.
 */
object LocalRecordingFilter {
    private val failureStatuses = setOf(2, 5, 8, 9)

    fun matches(file: CardFileInfoEntity, query: CardFilterQuery, now: Instant, zone: ZoneId): Boolean {
        val source = when (file.sourceDeviceType) {
            1 -> CardFilterQuery.Source.CARD
            2 -> CardFilterQuery.Source.PHONE
            3 -> CardFilterQuery.Source.BOND
            else -> CardFilterQuery.Source.UNKNOWN
        }
        if (query.source != CardFilterQuery.Source.ALL && query.source != source) return false
        // Meeting time is used only when sorting by meeting time; otherwise it is null, and any
        // time bound in the query then rejects the file.
        val meeting = file.createdAt.takeIf { query.sortBy == CardFilterQuery.SortBy.MEETING_TIME && it > 0L }
        // measuredDurationMs wins if it is non-negative; otherwise a positive duration is scaled
        // by 1000, so 90 becomes 90000.
        val duration = file.measuredDurationMs?.takeIf { it >= 0L } ?: file.duration?.takeIf { it > 0 }?.toLong()?.times(1000L)
        if (!matchesTimeAndDuration(meeting, duration, query, now, zone)) return false
        return when (query.status) {
            CardFilterQuery.TranscribeStatus.ALL -> true
            CardFilterQuery.TranscribeStatus.NO_CONTENT -> file.isLocalOnly || file.hasDeletedCloudCard ||
                file.status == 12
            CardFilterQuery.TranscribeStatus.DONE -> file.status == 11
            // Failure codes 2, 5, 8 and 9 are excluded here even though they are below 10, so
            // status 5 counts as FAILED, not PROCESSING; local-only files match neither.
            CardFilterQuery.TranscribeStatus.PROCESSING -> !file.isLocalOnly && file.status !in failureStatuses &&
                file.status < 10
            CardFilterQuery.TranscribeStatus.FAILED -> !file.isLocalOnly && file.status in failureStatuses
        }
    }

    internal fun matches(file: PendingPhoneCard, query: CardFilterQuery, now: Instant, zone: ZoneId): Boolean {
        val source = if (file.preserveUnknownSource) {
            CardFilterQuery.Source.UNKNOWN
        } else {
            CardFilterQuery.Source.PHONE
        }
        if (query.source != CardFilterQuery.Source.ALL && query.source != source) return false
        val meeting = file.meetingTimeMs.takeIf { query.sortBy == CardFilterQuery.SortBy.MEETING_TIME && it > 0L }
        val duration = file.durationMs.takeIf { it >= 0L }
        if (!matchesTimeAndDuration(meeting, duration, query, now, zone)) return false
        // A hold reason puts a phone card under NO_CONTENT and keeps it out of PROCESSING and
        // FAILED, which are split on blockedCode; DONE never matches.
        return when (query.status) {
            CardFilterQuery.TranscribeStatus.ALL -> true
            CardFilterQuery.TranscribeStatus.NO_CONTENT -> file.automaticTranscriptionHoldReason != null
            CardFilterQuery.TranscribeStatus.PROCESSING ->
                file.automaticTranscriptionHoldReason == null && file.blockedCode == null
            CardFilterQuery.TranscribeStatus.FAILED ->
                file.automaticTranscriptionHoldReason == null && file.blockedCode != null
            CardFilterQuery.TranscribeStatus.DONE -> false
        }
    }

    private fun matchesTimeAndDuration(
        meeting: Long?,
        duration: Long?,
        query: CardFilterQuery,
        now: Instant,
        zone: ZoneId,
    ): Boolean {
        val params = query.toCardsParams(now, zone)
        // The window comes from the same params built for the cards request, parsed back from
        // ISO-8601 instants; the start is inclusive and the end exclusive.
        val from = params["time_from"]?.let(Instant::parse)?.toEpochMilli()
        val to = params["time_to"]?.let(Instant::parse)?.toEpochMilli()
        if (from != null && (meeting == null || meeting < from)) return false
        if (to != null && (meeting == null || meeting >= to)) return false
        // Duration bounds are likewise min-inclusive and max-exclusive: with a max of 300000, a
        // 300000 ms file fails, and an unknown duration fails any bound.
        query.duration.minMs?.let { min -> if (duration == null || duration < min) return false }
        query.duration.maxMs?.let { max -> if (duration == null || duration >= max) return false }
        return true
    }
}
