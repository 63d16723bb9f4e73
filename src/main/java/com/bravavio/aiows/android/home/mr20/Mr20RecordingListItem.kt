/*
 * Turns recording rows into the flat list of headers and recordings that the adapter shows. First,
 * rows with no known time get an estimated timestamp from localImportedAtMs. The rows are then
 * sorted with Mr20CardActions, and under CREATED_AT sorting the pending-upload rows are lifted
 * into a leading group. The remaining rows are bucketed by date relative to today and emitted in
 * the query's order. Each non-empty bucket is preceded by a header carrying its row count.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.home.adapter.groupTitleRes
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.HomeDateGrouping
import com.bravavio.aiows.android.home.filter.HomePendingUploads
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

internal sealed interface Mr20RecordingListItem {
    val key: String

    data class Header(
        override val key: String,
        val titleRes: Int,
        val count: Int,
    ) : Mr20RecordingListItem

    data class Recording(
        val row: Mr20RecordUi,
    ) : Mr20RecordingListItem {
        override val key: String
            get() = "record:${row.id}"
    }

    companion object {
        fun build(
            rows: List<Mr20RecordUi>,
            query: CardFilterQuery,
            today: LocalDate,
            zone: ZoneId,
        ): List<Mr20RecordingListItem> {
            // Uses recordedAt only when sorting by MEETING_TIME and the row's time is known; every
            // other case uses importedAt.
            fun effectiveDate(row: Mr20RecordUi): LocalDateTime =
                if (query.sortBy == CardFilterQuery.SortBy.MEETING_TIME && row.timeKnown) {
                    row.recordedAt
                } else {
                    row.importedAt
                }
            val groupedRows = rows.map { row ->
                val estimatedAt = row.localImportedAtMs
                    ?.takeIf { it > 0L }
                    ?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }
                // A localImportedAtMs that is null or 0 yields no estimate, so the row stays
                // unknown and later falls into EARLIER.
                if (!row.timeKnown && !row.uploadTimeKnown && estimatedAt != null) {
                    row.copy(importedAt = estimatedAt, recordedAt = estimatedAt, timeKnown = true)
                } else {
                    row
                }
            }
            val sorted = Mr20CardActions.sorted(groupedRows, query)
            // Pending rows are those with no sourceCard and a sourceFile that HomePendingUploads
            // includes.
            val pending = if (query.sortBy == CardFilterQuery.SortBy.CREATED_AT) {
                sorted.filter { it.sourceCard == null && it.sourceFile?.let(HomePendingUploads::includes) == true }
            } else {
                emptyList()
            }
            return buildList {
                if (pending.isNotEmpty()) {
                    add(Header("group:pending-upload", R.string.home_group_pending_upload, pending.size))
                    // Pending rows are ordered newest import first, with id breaking ties. A null
                    // import time counts as 0, so those rows sort last.
                    pending.sortedWith(
                        compareByDescending<Mr20RecordUi> { r -> r.localImportedAtMs ?: 0L }.thenBy { r -> r.id },
                    ).forEach { add(Recording(it)) }
                }
                // These ids are removed from the date groups so each row appears only once.
                val pendingIds = pending.mapTo(HashSet()) { it.id }
                val renderRows = sorted.filterNot { it.id in pendingIds }
                val spec = CardFilterQuery.groupSpec(today.atStartOfDay(zone).toInstant(), zone)
                // Rows whose times are still unknown after the estimate skip bucketOf and go
                // straight to EARLIER.
                val groups = renderRows.groupBy { row ->
                    if (!row.timeKnown && !row.uploadTimeKnown) HomeDateGrouping.Bucket.EARLIER else
                        HomeDateGrouping.bucketOf(effectiveDate(row).atZone(zone).toInstant().toEpochMilli(), spec)
                }
                HomeDateGrouping.renderOrder(query.order == CardFilterQuery.Order.DESC).forEach { bucket ->
                    val bucketRows = groups[bucket].orEmpty()
                    // Empty buckets are skipped, so no header with a count of 0 is emitted.
                    if (bucketRows.isNotEmpty()) {
                        add(Header("group:$bucket", groupTitleRes(bucket), bucketRows.size))
                        bucketRows.forEach { add(Recording(it)) }
                    }
                }
            }
        }
    }
}
