/*
 * Provides date helpers for the calendar: the Monday-first day grid, clamping a month into the
 * allowed range, and choosing which completed cards mark days within a month.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.common.network.bean.CardVo
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

object Mr20CalendarMonth {
    // Monday-first grid of whole weeks; cells outside the month are null.
    fun cells(month: YearMonth): List<LocalDate?> {
        val leading = month.atDay(1).dayOfWeek.value - 1
        // This rounds up to whole weeks. For a 31-day month starting on Wednesday, leading is 2,
        // and (2+31+6)/7 = 5 gives 35 cells.
        val count = ((leading + month.lengthOfMonth() + 6) / 7) * 7
        return List(count) { index ->
            val day = index - leading + 1
            if (day !in 1..month.lengthOfMonth()) null else month.atDay(day)
        }
    }

    fun boundedMonth(month: YearMonth, today: LocalDate, earliest: LocalDate?): YearMonth {
        var value = minOf(month, YearMonth.from(today))
        earliest?.let {
            // The earliest date is capped at today, so a future earliest date still yields today's
            // month. The lower bound is applied last and therefore wins.
            value = maxOf(value, YearMonth.from(minOf(it, today)))
        }
        return value
    }

    fun eventDates(
        completedCards: List<CardVo>,
        month: YearMonth,
        zone: ZoneId,
    ): Set<LocalDate> =
        completedCards.mapNotNull { card ->
            val recording = card.payload.info
            // A card counts when dayViewEligible is true. When it is null, the card counts only if
            // its time quality is "confirmed". The time is converted in the given zone and kept
            // only if it falls inside the month.
            val date = (if (card.dayViewEligible == true) {
                recording.meetingTime
            } else if (
                card.dayViewEligible == null &&
                recording.recordingContext?.timeQuality == "confirmed"
            ) {
                recording.meetingTime
            } else {
                null
            })?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
            date?.takeIf { YearMonth.from(it) == month }
        }.toSet()
}
