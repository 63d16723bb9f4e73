/*
 * Holds one recording day's paged data: the day itself, event pages and state-card pages keyed by
 * the cursor that fetched them, and one cursor per stream. acceptDay and acceptCards fold a
 * fetched page in and return a new copy, storing the first page under an empty key. acceptDay also
 * checks the page against the scope and the held snapshot. merged and cards flatten the pages back
 * into single lists, dropping repeated card_ids. removeCards and updateCards apply local edits to
 * the day and to every page.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingDay
import java.time.LocalDate

data class Mr20DayPages(
    val scope: Scope,
    val day: RecordingDay,
    val eventPages: Map<String, List<CardVo>> = emptyMap(),
    val cardPages: Map<String, List<CardVo>> = emptyMap(),
    val events: Cursor = Cursor(),
    val states: Cursor = Cursor(),
) {
    data class Scope(
        val owner: AccountEpochGate.Snapshot,
        val target: String,
        val date: LocalDate,
        val zone: String,
        val language: String,
        val source: Int = 3,
        val limit: Int = 100,
        val aiPolicy: String = "",
    )

    /**
     * Paging state for one stream; seen collects each cursor accepted as a next page, so a loop
     * back to an earlier cursor is caught.
     */
    data class Cursor(
        val next: String? = null,
        val hasMore: Boolean = false,
        val error: Boolean = false,
        val seen: Set<String> = emptySet(),
    ) {
        // A missing, repeated or already seen cursor marks the page as stale and stops paging.
        fun accept(used: String?, next: String?, more: Boolean): Cursor {
            // Example: used "a", next "a", more true gives stale, so next stays "a", hasMore is
            // false and error is true; with more false, next becomes null and seen is unchanged.
            val stale = more && (next.isNullOrBlank() || next == used || next in seen)
            return copy(
                next = when {
                    stale -> used
                    more -> next
                    else -> null
                },
                hasMore = more && !stale,
                error = stale,
                seen = seen + listOfNotNull(next.takeIf { more && !stale }),
            )
        }
    }

    class SnapshotChanged : IllegalStateException("day snapshot changed")
    class CapabilityMissing : IllegalStateException("day pagination projection missing")

    /**
     * Read from the latest accepted day, so it is null until a day with an events page is
     * accepted.
     */
    val snapshot: String? get() = day.eventsPage?.snapshot

    val cards: List<CardVo>
        get() = cardPages.values.flatten().associateBy { it.card_id }.values.toList()

    val merged: RecordingDay
        get() {
            // distinctBy keeps the first copy; key events are then dropped so a card never shows
            // in both lists.
            val loaded = eventPages.values.flatten().distinctBy { it.card_id }
            val protectedKeys = day.keyEvents.map { it.card_id }.toSet()
            return day.copy(otherEvents = loaded.filterNot { it.card_id in protectedKeys })
        }

    val loadedEvents: Int get() = merged.otherEvents.size

    fun needsPolling(localPending: Boolean, metadataRecovery: Boolean = false): Boolean =
        Companion.needsPolling(day, localPending, metadataRecovery, false)

    /**
     * used null means the first page is being reloaded, which restarts the cursor; a day with
     * another date, zone, language or source fails require with IllegalArgumentException.
     */
    fun acceptDay(value: RecordingDay, used: String? = null): Mr20DayPages {
        require(
            value.date == scope.date.toString() &&
                value.timeZone == scope.zone &&
                value.language == scope.language &&
                value.recordingSource == scope.source,
        )
        val page = value.eventsPage ?: throw CapabilityMissing()
        if (page.snapshot.isBlank() || page.limit != scope.limit) throw CapabilityMissing()
        if (snapshot != null && snapshot != page.snapshot) throw SnapshotChanged()
        val cursor = (if (used == null) Cursor() else events)
            .accept(used, page.nextCursor, page.hasMore)
        // Reloading the first page while later pages are loaded keeps the old cursor so paging
        // continues past them, unless the new cursor came back stale.
        val preserveFrontier = used == null && eventPages.size > 1 && !cursor.error
        // Cards in the new page replace same-id cards in older pages, so those show the fresher
        // copy.
        val sameFrontier = value.otherEvents.associateBy { it.card_id }
        fun keepEventDisplay(source: List<CardVo>): List<CardVo> =
            source.map { existing -> sameFrontier[existing.card_id] ?: existing }

        // Key events are deduplicated and capped at three; the new page replaces any earlier page
        // stored under the same key.
        return copy(
            day = value.copy(keyEvents = value.keyEvents.distinctBy { it.card_id }.take(3)),
            eventPages = eventPages.mapValues { (_, cards) -> keepEventDisplay(cards) } +
                ((used ?: FIRST) to value.otherEvents.toList()),
            events = if (preserveFrontier) events else cursor,
        )
    }

    fun acceptCards(
        value: Mr20DayRepository.CardsPage,
        used: String? = null,
        preserveTail: Boolean = false,
    ): Mr20DayPages {
        // Any card with a dayViewState outside STATES rejects the whole page.
        if (!value.cards.all { it.dayViewState in STATES }) throw CapabilityMissing()
        val cursor = (if (used == null) Cursor() else states)
            .accept(used, value.nextCursor, value.hasMore)
        // With several pages loaded and more to come, a first-page reload is ignored, or only
        // flags the states cursor when it is stale.
        if (used == null && preserveTail && value.hasMore && cardPages.size > 1) {
            return if (cursor.error) failed(true) else this
        }
        // A plain first-page fetch drops every earlier state page.
        val base = if (used == null) emptyMap() else cardPages
        val sameState = value.cards.associateBy { it.card_id }
        fun keepCardDisplay(source: List<CardVo>): List<CardVo> =
            source.map { existing -> sameState[existing.card_id] ?: existing }

        return copy(
            cardPages = base.mapValues { (_, cards) -> keepCardDisplay(cards) } +
                ((used ?: FIRST) to value.cards.toList()),
            states = cursor,
        )
    }

    /**
     * Flags the chosen stream as failed and leaves its pages and cursor position as they are.
     */
    fun failed(stateCards: Boolean): Mr20DayPages =
        if (stateCards) copy(states = states.copy(error = true))
        else copy(events = events.copy(error = true))

    fun removeCards(ids: Set<String>): Mr20DayPages =
        copy(
            day = day.copy(
                keyEvents = day.keyEvents.filterNot { it.card_id in ids },
                otherEvents = day.otherEvents.filterNot { it.card_id in ids },
            ),
            eventPages = eventPages.mapValues { (_, cards) -> cards.filterNot { it.card_id in ids } },
            cardPages = cardPages.mapValues { (_, cards) -> cards.filterNot { it.card_id in ids } },
        )

    fun updateCards(changes: Map<String, CardVo>): Mr20DayPages {
        fun update(cards: List<CardVo>) = cards.map { changes[it.card_id] ?: it }
        // Key events keep their day display through retainingDayDisplay, falling back to the old
        // card when it gives null; the other lists take the change as is.
        fun applyKeepingDayDisplay(cards: List<CardVo>) = cards.map { existing ->
            val changed = changes[existing.card_id]
            if (changed == null) existing
            else changed.retainingDayDisplay(existing, scope.language) ?: existing
        }
        return copy(
            day = day.copy(
                keyEvents = applyKeepingDayDisplay(day.keyEvents),
                otherEvents = update(day.otherEvents),
            ),
            eventPages = eventPages.mapValues { (_, cards) -> update(cards) },
            cardPages = cardPages.mapValues { (_, cards) -> update(cards) },
        )
    }

    companion object {
        private const val FIRST = ""
        val STATES = setOf("processing", "ready", "failed", "no_content")

        fun supports(day: RecordingDay, cards: Mr20DayRepository.CardsPage): Boolean =
            day.eventsPage != null && cards.cards.isNotEmpty() &&
                cards.cards.all { it.dayViewState in STATES }

        fun needsPolling(
            day: RecordingDay,
            localPending: Boolean,
            metadataRecovery: Boolean = false,
            legacyProcessing: Boolean = false,
        ): Boolean {
            // Without an events page, a meeting task still running marks the day as pending.
            val legacyPending = day.eventsPage == null &&
                (day.keyEvents + day.otherEvents).any { it.payload.temp?.meetingTaskStatus == 2 }
            // && binds tighter than ||; for example classificationFresh false with counts.ready 2
            // returns true.
            return localPending || metadataRecovery ||
                day.sync?.blocking == true ||
                day.counts.processing > 0 ||
                day.summary.status in setOf("waiting", "generating") ||
                !day.classificationFresh && (day.counts.ready > 0 || legacyPending) ||
                day.eventsPage == null && legacyProcessing
        }
    }
}
