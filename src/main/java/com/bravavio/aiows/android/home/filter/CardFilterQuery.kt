package com.bravavio.aiows.android.home.filter

import java.io.Serializable
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/**
 * Cloud filter query for the home card list (and, via [toSearchParams], the search). Each
 * `to...Params` function renders the query as request parameters; values left at their
 * defaults are omitted.
 */
data class CardFilterQuery(
    val sortBy: SortBy = SortBy.CREATED_AT,
    val order: Order = Order.DESC,
    val timeRange: TimeRange = TimeRange.ALL,
    val duration: Duration = Duration.ANY,
    val status: TranscribeStatus = TranscribeStatus.ALL,
    val source: Source = Source.ALL
) : Serializable {

    /** True when this query differs from [DEFAULT]. */
    val isModified: Boolean get() = this != DEFAULT

    /** True when this query differs from [DEFAULT]. */
    fun isActive(): Boolean = this != DEFAULT

    /**
     * Cloud list request params. `sort_by` is emitted only when not [SortBy.CREATED_AT], `order`
     * only when not [Order.DESC], and the time clause only when [timeRangeBounds] yields bounds.
     */
    fun toCardsParams(now: Instant, zone: ZoneId): Map<String, String> = buildMap {
        // Because DEFAULT uses MEETING_TIME, the default query always sends sort_by.
        if (sortBy != SortBy.CREATED_AT) put("sort_by", sortBy.wire)
        // meeting_time sort: upper bound is the end of today (start of the next local day).
        if (sortBy == SortBy.MEETING_TIME) {
            // The bound is the start of tomorrow in the zone, so recordings later today are
            // included while future ones are not.
            put(
                "recording_time_before",
                ISO.format(now.atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant())
            )
        }
        if (order != Order.DESC) put("order", order.wire)
        // Nothing is emitted for TimeRange.ALL. Otherwise time_to is exclusive.
        timeRangeBounds(now, zone)?.let { (from, before) ->
            put("time_from", ISO.format(from))
            put("time_to", ISO.format(before))
        }
        duration.minMs?.let { put("duration_min_ms", it.toString()) }
        duration.maxMs?.let { put("duration_max_ms", it.toString()) }
        status.wire?.let { put("transcribe_status", it) }
        source.wire?.let { put("recording_source", it) }
    }

    /**
     * Home feed params: [toCardsParams] plus `group_order=desc` when the order is [Order.ASC].
     */
    fun toHomeCardsParams(now: Instant, zone: ZoneId): Map<String, String> {
        val base = toCardsParams(now, zone)
        // An ascending query asks for descending groups. Because the map addition favours the
        // right side, this value overrides any group_order already in the base map.
        val forward = if (order == Order.ASC) mapOf("group_order" to "desc") else emptyMap()
        return base + forward
    }

    /**
     * Cloud range-selection params: [toCardsParams], without `recording_time_before` when the
     * time range has no bounds.
     */
    fun toCloudSelectionParams(now: Instant, zone: ZoneId): Map<String, String> {
        val params = toCardsParams(now, zone)
        // With no time range the meeting-time upper bound is dropped, so the selection also covers
        // recordings after today.
        return if (timeRangeBounds(now, zone) == null) params - "recording_time_before" else params
    }

    /**
     * Params for the end-exclusive calendar-day window [from] until [until]. The query's own
     * time range is replaced by this window and `recording_time_before` is dropped.
     */
    fun toCardsParamsForDateRange(
        from: LocalDate,
        until: LocalDate,
        zone: ZoneId
    ): Map<String, String> {
        // Throws IllegalArgumentException when the window is empty or reversed, that is when from
        // is not before until.
        require(from < until)
        // The time range is set to ALL so toCardsParams adds no time clause of its own. The start
        // of from stands in as "now", which only affects the meeting-time upper bound that is then
        // removed.
        val serverKeys = copy(timeRange = TimeRange.ALL)
            .toCardsParams(startOfDay(from, zone), zone) - "recording_time_before"
        // Map addition lets the right-hand entries win, so these bounds are the only time_from and
        // time_to values sent.
        return serverKeys +
            mapOf(
                "time_from" to ISO.format(startOfDay(from, zone)),
                "time_to" to ISO.format(startOfDay(until, zone))
            )
    }

    /** Search request params: [toCardsParams] without `order`. */
    fun toSearchParams(now: Instant, zone: ZoneId): Map<String, String> {
        // Ordering is not sent on search requests, though sort_by and the filters still are.
        return toCardsParams(now, zone) - "order"
    }

    /** Start (inclusive) and end (exclusive) instants for [timeRange], or null for [TimeRange.ALL]. */
    fun timeRangeBounds(now: Instant, zone: ZoneId): Pair<Instant, Instant>? {
        val zNow = now.atZone(zone)
        val today = zNow.toLocalDate()
        return when (timeRange) {
            TimeRange.ALL -> null
            // Bounds come from atStartOfDay in the zone, so a day across a daylight-saving change
            // can last 23 or 25 hours rather than 24.
            TimeRange.TODAY -> startOfDay(today, zone) to startOfDay(today.plusDays(1), zone)
            TimeRange.THIS_WEEK -> {
                val ws = today.with(TemporalAdjusters.previousOrSame(WEEK_START))
                startOfDay(ws, zone) to startOfDay(ws.plusWeeks(1), zone)
            }
            TimeRange.LAST_WEEK -> {
                val ws = today.with(TemporalAdjusters.previousOrSame(WEEK_START))
                // Last week ends exactly where this week starts, so the two ranges never overlap.
                startOfDay(ws.minusWeeks(1), zone) to startOfDay(ws, zone)
            }
        }
    }

    enum class SortBy(
        val wire: String
    ) {
        MEETING_TIME("meeting_time"),
        CREATED_AT("created_at")
    }

    enum class Order(
        val wire: String
    ) {
        DESC("desc"),
        ASC("asc")
    }

    /** Time window, emitted as `time_from`/`time_to`. */
    enum class TimeRange {
        ALL,
        TODAY,
        THIS_WEEK,
        LAST_WEEK
    }

    /** Duration bounds in milliseconds; null means no clause. */
    enum class Duration(
        val minMs: Long?,
        val maxMs: Long?
    ) {
        ANY(null, null),
        /**
         * 30 × 60,000 gives 1,800,000 ms, sent as duration_max_ms.
         */
        UNDER_30_MIN(null, 30 * 60_000L),
        /**
         * 60 × 60,000 gives 3,600,000 ms, sent as duration_min_ms.
         */
        OVER_1_HOUR(60 * 60_000L, null)
    }

    /** Wire `transcribe_status`; [ALL] emits no clause. */
    enum class TranscribeStatus(
        val wire: String?
    ) {
        ALL(null),
        DONE("done"),
        PROCESSING("processing"),
        FAILED("error"),
        NO_CONTENT("no_content")
    }

    /** Wire `recording_source`; [ALL] emits no clause. */
    @Suppress("UNUSED")
    enum class Source(
        val wire: String?
    ) {
        ALL(null),
        CARD("1"),
        BOND("3"),
        PHONE("2"),
        UNKNOWN("unknown")
    }

    /**
     * DEFAULT sorts by meeting time, while the constructor defaults to created-at sorting. So
     * CardFilterQuery() is not equal to DEFAULT and reports isModified.
     */
    companion object {
        /** Default query: meeting-time sort, descending, no filters. */
        val DEFAULT = CardFilterQuery(sortBy = SortBy.MEETING_TIME, order = Order.DESC)

        /** Weeks start on Monday. */
        val WEEK_START: DayOfWeek = DayOfWeek.MONDAY

        private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT

        /**
         * Group start bounds for [now] (last week, this week, yesterday, today), sorted by start
         * instant; bounds sharing an instant collapse to one.
         */
        fun groupSpec(now: Instant, zone: ZoneId): List<BucketBound> {
            val today = now.atZone(zone).toLocalDate()
            // previousOrSame keeps today if it is Monday. Otherwise it steps back, for example six
            // days from a Sunday.
            val weekStart = today.with(TemporalAdjusters.previousOrSame(WEEK_START))
            val lastWeek = startOfDay(weekStart.minusWeeks(1), zone)
            val thisWeek = startOfDay(weekStart, zone)
            val yesterday = startOfDay(today.minusDays(1), zone)
            val todayStart = startOfDay(today, zone)
            // Entries are keyed by start instant and sorted stably, so when two bounds share an
            // instant the one listed later keeps that slot. On a Monday, TODAY replaces THIS_WEEK.
            // On a Tuesday, YESTERDAY replaces THIS_WEEK.
            return linkedMapOf<Instant, BucketBound>().also { chain ->
                listOf(
                    BucketBound(HomeDateGrouping.Bucket.LAST_WEEK, lastWeek),
                    BucketBound(HomeDateGrouping.Bucket.THIS_WEEK, thisWeek),
                    BucketBound(HomeDateGrouping.Bucket.YESTERDAY, yesterday),
                    BucketBound(HomeDateGrouping.Bucket.TODAY, todayStart)
                )
                    .sortedBy { it.at }
                    .forEach { chain[it.at] = it }
            }.values.toList()
        }

        /** The [groupSpec] start instants as a comma-separated ISO-8601 list. */
        fun groupBoundsParam(now: Instant, zone: ZoneId): String =
            groupSpec(now, zone).joinToString(",") { ISO.format(it.at) }
    }
}

/** Start of [date] in [zone], as an instant. */
private fun startOfDay(date: LocalDate, zone: ZoneId): Instant =
    date.atStartOfDay(zone).toInstant()
