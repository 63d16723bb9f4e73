/*
 * Finds the earliest local meeting date among non-sample cards by paging through a caller-supplied
 * fetch, and reports whether that answer is complete. load follows cursors until none remain,
 * skipping cards whose source is not 3 or that are marked ineligible. A missing source,
 * eligibility or meeting time marks the result incomplete. State keeps the date for one scope, and
 * only the ticket from the latest begin can publish it.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.data.SampleCards
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object Mr20EarliestDate {
    val filters = mapOf("sort_by" to "meeting_time", "order" to "asc")

    data class Page(val cards: List<CardVo>, val hasMore: Boolean, val cursor: String?)
    data class Result(val date: LocalDate? = null, val complete: Boolean = false)

    class State<S> {
        data class Ticket<S>(val generation: Int, val scope: S)
        private var generation = 0
        private var scope: S? = null
        private var loaded = false
        private var date: LocalDate? = null

        // Each begin calls invalidate first, so a ticket from an earlier begin fails publish even
        // when its scope is equal.
        fun begin(value: S): Ticket<S> {
            invalidate()
            scope = value
            return Ticket(generation, value)
        }
        fun invalidate() {
            generation++
            loaded = false
            date = null
        }
        fun publish(ticket: Ticket<S>, value: LocalDate?, currentScope: S): Boolean {
            // Example: a ticket of generation 1 after a second begin (generation 2) returns false
            // and leaves the stored date untouched.
            if (ticket.generation != generation || ticket.scope != currentScope || ticket.scope != scope) return false
            date = value
            loaded = true
            return true
        }
        fun isLoaded(currentScope: S) = loaded && scope == currentScope
        // Returns null for another scope even if a date was loaded.
        fun value(currentScope: S) = date.takeIf { scope == currentScope }
    }

    /**
     * Example: today May 10 and earliest May 3 reject May 2 and accept May 5; a null earliest
     * allows any date up to today.
     */
    fun permits(date: LocalDate, today: LocalDate, earliest: LocalDate?) =
        date <= today && (earliest == null || date >= earliest)

    suspend fun load(
        zone: ZoneId,
        fetch: suspend (Map<String, String>, String?) -> Page
    ): Result {
        var earliest: LocalDate? = null
        var complete = true
        var cursor: String? = null
        val seen = mutableSetOf<String>()
        do {
            val page = fetch(filters, cursor)
            page.cards.filterNot(SampleCards::isSample).forEach { card ->
                // Cards whose eligibility or date can't be determined make the result incomplete.
                if (card.recordingSource == null) {
                    complete = false
                    return@forEach
                }
                // An explicit false eligibility is skipped without affecting completeness; only
                // true counts.
                if (card.recordingSource != 3 || card.dayViewEligible == false) return@forEach
                if (card.dayViewEligible != true) {
                    complete = false
                    return@forEach
                }
                val meetingTime = card.payload.info.meetingTime
                // The epoch-millisecond instant becomes a date in the given zone, so the same
                // instant can fall on different days.
                val date = meetingTime?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
                if (date == null) {
                    complete = false
                    return@forEach
                }
                earliest = earliest?.let { minOf(it, date) } ?: date
            }
            cursor = page.cursor?.takeIf { page.hasMore && it.isNotBlank() }
            // A page claiming more results with a null or blank cursor, or repeating a cursor,
            // throws instead of looping forever.
            if (page.hasMore && cursor == null) error("invalid earliest-date cursor")
            if (cursor != null && !seen.add(cursor)) error("invalid earliest-date cursor")
        } while (cursor != null)
        return Result(earliest, complete)
    }
}
