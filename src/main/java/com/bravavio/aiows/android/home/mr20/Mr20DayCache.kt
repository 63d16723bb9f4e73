/*
 * Keeps a bounded, least-recently-used cache of recording days keyed by calendar date, each with
 * its cards and optional paged data, all valid for one Scope at a time. Callers set the scope with
 * useScope before storing, and a new scope empties the cache. Both put overloads reject data from
 * another scope or time zone. Reads through get, cards and pages refresh a day's recency, and
 * storing past capacity evicts the least recently used day. removeCards, updateCards and
 * updateSummary rewrite cached entries in place so every day stays consistent with card edits.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingDay
import com.bravavio.aiows.android.common.network.bean.RecordingDaySummary
import java.time.LocalDate

/**
 * The capacity must be positive, as the init block requires, and defaults to 31 days.
 */
class Mr20DayCache(private val capacity: Int = 31) {
    /**
     * Two scopes are equal only when every field matches, including the owner snapshot, so any
     * change of account, zone, language or query setting invalidates the cache.
     */
    data class Scope(
        val owner: AccountEpochGate.Snapshot,
        val zone: String,
        val language: String,
        val target: String = "",
        val source: Int = 3,
        val limit: Int = 100,
        val aiPolicy: String = ""
    )

    private data class Entry(
        val day: RecordingDay,
        val cards: List<CardVo>,
        val pages: Mr20DayPages? = null
    )

    private var scope: Scope? = null
    // Access-ordered, so the first key is the least recently used day.
    private val days = LinkedHashMap<LocalDate, Entry>(capacity, 0.75f, true)

    init {
        require(capacity > 0)
    }

    /**
     * Returns true only when the scope actually changed, in which case all cached days were
     * dropped; an equal scope keeps the cache and returns false.
     */
    fun useScope(value: Scope): Boolean {
        if (scope == value) return false
        days.clear()
        scope = value
        return true
    }

    fun removeCards(ids: Set<String>) {
        if (ids.isEmpty()) return
        // Strips the removed ids from each day's key and other events, its card list and its
        // pages, while keeping every date cached.
        days.replaceAll { _, entry ->
            val day = entry.day.copy(
                keyEvents = entry.day.keyEvents.filterNot { it.card_id in ids },
                otherEvents = entry.day.otherEvents.filterNot { it.card_id in ids }
            )
            val cards = entry.cards.filterNot { it.card_id in ids }
            val pages = entry.pages?.removeCards(ids)
            Entry(day, cards, pages)
        }
    }

    fun get(date: LocalDate): RecordingDay? {
        return days[date]?.day
    }

    fun cards(date: LocalDate): List<CardVo> {
        return days[date]?.cards ?: emptyList()
    }

    fun pages(date: LocalDate): Mr20DayPages? {
        return days[date]?.pages
    }

    /**
     * Does nothing for an uncached date; otherwise writes the summary into both the day and the
     * paged copy so the two agree.
     */
    fun updateSummary(date: LocalDate, summary: RecordingDaySummary) {
        val entry = days[date] ?: return
        val pages = entry.pages?.let { it.copy(day = it.day.copy(summary = summary)) }
        days[date] = Entry(entry.day.copy(summary = summary), entry.cards, pages)
    }

    fun clear() {
        days.clear()
    }

    fun put(pages: Mr20DayPages) {
        // Throws if no scope was set; the check then compares every scope field except the date,
        // which instead picks the key.
        val scope = requireNotNull(scope)
        check(pages.scope.owner == scope.owner && pages.scope.target == scope.target &&
            pages.scope.zone == scope.zone && pages.scope.language == scope.language &&
            pages.scope.source == scope.source && pages.scope.limit == scope.limit &&
            pages.scope.aiPolicy == scope.aiPolicy)
        days[pages.scope.date] = Entry(pages.merged, pages.cards, pages)
        // With capacity 31, storing a 32nd distinct date removes the first key, which is the day
        // least recently read or written.
        if (days.size > capacity) days.remove(days.keys.first())
    }

    fun updateCards(changes: Map<String, CardVo>) {
        days.replaceAll { _, entry ->
            val paged = entry.pages?.updateCards(changes)
            // Paged entries are rebuilt from their pages' merged day and cards; otherwise key
            // events keep a still-matching day display, while other events and cards are swapped
            // outright.
            if (paged != null) {
                return@replaceAll Entry(paged.merged, paged.cards, paged)
            }
            val day = entry.day.copy(
                keyEvents = entry.day.keyEvents.map { old ->
                    changes[old.card_id]?.let { new -> new.retainingDayDisplay(old, entry.day.language) } ?: old
                },
                otherEvents = entry.day.otherEvents.map { old -> changes[old.card_id] ?: old }
            )
            val cards = entry.cards.map { old -> changes[old.card_id] ?: old }
            Entry(day, cards)
        }
    }

    fun put(day: RecordingDay, cards: List<CardVo> = emptyList()) {
        check(day.timeZone == scope?.zone)
        // The date string is parsed as an ISO-8601 date for the key, and a copy of the card list
        // is stored so later edits to the caller's list don't reach the cache.
        days[LocalDate.parse(day.date)] = Entry(day, cards.toList())
        if (days.size > capacity) days.remove(days.keys.first())
    }
}
