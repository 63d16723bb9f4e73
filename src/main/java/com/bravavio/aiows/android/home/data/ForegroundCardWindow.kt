/*
 * Builds one card response from several pages until it holds enough rows. readForegroundCardWindow
 * absorbs the first page, then follows next_cursor through fetch while coversOldWindow reports the
 * window as still short. It checks current() before and after each fetch, so a retired read ends
 * with a CancellationException. checkedRows rejects pages with null data or blank card ids.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.CardsResponse
import com.bravavio.aiows.android.home.filter.CardFilterQuery

import java.util.concurrent.CancellationException

suspend fun readForegroundCardWindow(
    first: CardsResponse,
    minimumCount: Int,
    current: () -> Boolean,
    boundary: CardWindowBoundary? = null,
    fetch: suspend (cursor: String, limit: Int) -> CardsResponse,
): CardsResponse {
    // A failed first page is returned unchanged, with no rows checked.
    if (!first.success) return first
    // Keyed by card_id in insertion order, so a card repeated on a later page replaces its value
    // but keeps its first position.
    val rows = linkedMapOf<String, CardVo>()
    fun absorb(response: CardsResponse) {
        checkedRows(response).forEach { rows[it.card_id] = it }
    }
    var response = first
    absorb(response)
    val visitedCursors = mutableSetOf<String>()
    // Taken once, so every row is judged against the same clock when the boundary has no
    // referenceNow.
    val pageStartedAtMillis = System.currentTimeMillis()
    while (response.success && response.has_more &&
        !coversOldWindow(boundary, rows, minimumCount, pageStartedAtMillis)
    ) {
        if (!current()) throw CancellationException("display read retired")
        val cursor = response.next_cursor?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Missing card continuation")
        // A cursor seen twice aborts the read instead of looping.
        if (!visitedCursors.add(cursor)) {
            throw IllegalStateException("Repeated card continuation")
        }
        // Requests the remaining shortfall clamped to 20..100: minimumCount 50 with 10 rows asks
        // 40, with 45 rows asks 20, and 300 with none asks 100.
        val limit = (minimumCount - rows.size).coerceIn(20, 100)
        response = fetch(cursor, limit)
        if (!current()) throw CancellationException("display read retired")
        if (!response.success) throw IllegalStateException("Card continuation failed")
        absorb(response)
    }
    // Keeps the first page's other fields but takes paging state from the last page fetched.
    return first.copy(
        data = rows.values.toList(),
        has_more = response.has_more,
        next_cursor = response.next_cursor,
    )
}

private fun checkedRows(response: CardsResponse): List<CardVo> {
    val data = requireNotNull(response.data) { "Missing successful card data" }
    data.forEach { row ->
        require(!row.card_id.isNullOrBlank()) { "Missing card identity" }
    }
    return data
}

private fun coversOldWindow(
    boundary: CardWindowBoundary?,
    rows: Map<String, CardVo>,
    minimumCount: Int,
    nowMillis: Long,
): Boolean {
    // Without a boundary, only the count of real rows decides.
    if (boundary == null) {
        return SampleCards.split(rows.values.toList()).real.size >= minimumCount
    }
    val oldRows = SampleCards.split(rows.values.toList()).real
    // With a boundary, paging stops once any real row reaches or passes the boundary in sort
    // order.
    if (oldRows.isEmpty()) return false
    return oldRows.any { row ->
        val rowMeetingAt = CardWindowBoundary.from(
            card = row,
            query = CardFilterQuery(boundary.sortBy, boundary.order),
            now = boundary.referenceNow ?: nowMillis,
            zone = boundary.zone,
        ).meetingAt
        // Each rank counts the date-group bounds a time reaches; ranks 1 and 2 mark the row older
        // by group alone.
        val oldRank = boundary.dateGroupBounds?.count { rowMeetingAt >= it }
        val newRank = boundary.dateGroupBounds?.count { boundary.meetingAt >= it }
        val isOlder = when {
            oldRank != null && newRank != null && oldRank != newRank -> oldRank < newRank
            // Same group or no bounds: compare meeting times, then card ids, with an exact tie
            // counting as reached.
            boundary.order == CardFilterQuery.Order.DESC -> rowMeetingAt < boundary.meetingAt ||
                (rowMeetingAt == boundary.meetingAt && row.card_id <= boundary.cardId)
            else -> rowMeetingAt > boundary.meetingAt ||
                (rowMeetingAt == boundary.meetingAt && row.card_id >= boundary.cardId)
        }
        isOlder
    }
}
