package com.bravavio.aiows.android.home.filter

import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

/** The home filters as the list request sends them. */
class CardFilterQueryTest {

    private val zone = ZoneId.of("Europe/Berlin")
    // A Wednesday afternoon in Berlin.
    private val now = Instant.parse("2026-06-17T13:00:00Z")

    @Test
    fun filtersBecomeListParams() {
        // The default sorts by meeting time up to the end of today, newest first.
        assertEquals(
            mapOf("sort_by" to "meeting_time", "recording_time_before" to "2026-06-17T22:00:00Z"),
            CardFilterQuery.DEFAULT.toCardsParams(now, zone),
        )
        val query = CardFilterQuery(
            order = CardFilterQuery.Order.ASC,
            timeRange = CardFilterQuery.TimeRange.LAST_WEEK,
            duration = CardFilterQuery.Duration.OVER_1_HOUR,
            status = CardFilterQuery.TranscribeStatus.FAILED,
            source = CardFilterQuery.Source.PHONE,
        )
        // Last week runs Monday to Monday; an ascending list still asks for groups newest first.
        assertEquals(
            mapOf(
                "order" to "asc", "time_from" to "2026-06-07T22:00:00Z", "time_to" to "2026-06-14T22:00:00Z",
                "duration_min_ms" to "3600000", "transcribe_status" to "error", "recording_source" to "2",
                "group_order" to "desc",
            ),
            query.toHomeCardsParams(now, zone),
        )
        // Search sends no order; a day window replaces the query's own range.
        assertEquals(query.toCardsParams(now, zone) - "order", query.toSearchParams(now, zone))
        val day = query.toCardsParamsForDateRange(java.time.LocalDate.of(2026, 6, 1), java.time.LocalDate.of(2026, 6, 2), zone)
        assertEquals("2026-05-31T22:00:00Z" to "2026-06-01T22:00:00Z", day["time_from"] to day["time_to"])
    }

    @Test
    fun groupBoundsCollapseOnMonday() {
        val monday = Instant.parse("2026-06-15T10:00:00Z")
        // On a Monday this week starts today: the today bound takes its place.
        assertEquals(
            listOf(HomeDateGrouping.Bucket.LAST_WEEK, HomeDateGrouping.Bucket.YESTERDAY, HomeDateGrouping.Bucket.TODAY),
            CardFilterQuery.groupSpec(monday, zone).map { it.bucket },
        )
        assertEquals(4, CardFilterQuery.groupSpec(now, zone).size)
    }
}
