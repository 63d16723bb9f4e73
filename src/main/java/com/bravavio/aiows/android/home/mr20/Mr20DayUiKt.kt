/*
 * Filters and orders a day's records for the preview list using a card filter query and a
 * free-text search, and decides which records expose a preview card. All times are converted in
 * the device's default zone. The query's sort choice selects recordedAt or importedAt, and that
 * one time is used both for the range check and for the ordering.
 */
@file:JvmName("Mr20DayUiKt")

package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Returns the source card only for finished records that are not blocked by quota and have no
 * source file; otherwise it returns null.
 */
val Mr20RecordUi.globalPreviewCard: CardVo?
    get() = sourceCard?.takeIf {
        status == Mr20RecordStatus.DONE && !quotaExhausted && sourceFile == null
    }

fun filterMr20PreviewRecords(
    records: List<Mr20RecordUi>,
    query: CardFilterQuery,
    search: String,
    today: LocalDate,
): List<Mr20RecordUi> {
    val zone = ZoneId.systemDefault()
    val todayInstant = today.atStartOfDay(zone).toInstant()
    // The range is built from the start of today in the system zone; a null range applies no time
    // bound.
    val range = query.timeRangeBounds(todayInstant, zone)
    return records
        .filter { record ->
            val instant = record.previewTime(query).atZone(zone).toInstant()
            // For example, 2 minutes gives 120000 ms, which passes a minMs of 120000 but fails a
            // maxMs of 120000, because the minimum is inclusive and the maximum exclusive.
            val durationMs = record.minutes * 60_000L
            // The range is half-open: a record at exactly the start is kept, and one at exactly
            // the end is dropped.
            if (range != null && (instant < range.first || instant >= range.second)) return@filter false
            if (query.duration.minMs != null && durationMs < query.duration.minMs) return@filter false
            if (query.duration.maxMs != null && durationMs >= query.duration.maxMs) return@filter false
            when (query.status) {
                CardFilterQuery.TranscribeStatus.ALL -> Unit
                // DONE, PROCESSING and FAILED each exclude local-only files and files whose cloud
                // card was deleted, so those records appear only under NO_CONTENT or ALL.
                CardFilterQuery.TranscribeStatus.DONE ->
                    if (record.status != Mr20RecordStatus.DONE || record.sourceFile?.isLocalOnly == true ||
                        record.sourceFile?.hasDeletedCloudCard == true
                    ) return@filter false
                CardFilterQuery.TranscribeStatus.PROCESSING ->
                    if (record.status != Mr20RecordStatus.PROCESSING || record.sourceFile?.isLocalOnly == true ||
                        record.sourceFile?.hasDeletedCloudCard == true
                    ) return@filter false
                // Local-only files and files whose cloud card was deleted also count as having no content.
                CardFilterQuery.TranscribeStatus.NO_CONTENT ->
                    if (record.status != Mr20RecordStatus.LOW_INFORMATION &&
                        record.sourceFile?.isLocalOnly != true &&
                        record.sourceFile?.hasDeletedCloudCard != true) return@filter false
                CardFilterQuery.TranscribeStatus.FAILED ->
                    if (record.status != Mr20RecordStatus.FAILED || record.sourceFile?.isLocalOnly == true ||
                        record.sourceFile?.hasDeletedCloudCard == true) return@filter false
            }
            // An empty or blank search keeps every record that passed the checks above; otherwise
            // the text is matched case-insensitively against the title, description and summary
            // joined together.
            search.isBlank() || "${record.title}${record.description}${record.summary}".contains(search, ignoreCase = true)
        }
        .sortedBy { it.previewTime(query) }
        .let { ordered -> if (query.order == CardFilterQuery.Order.DESC) ordered.reversed() else ordered }
}

/**
 * MEETING_TIME selects recordedAt, and every other sort choice falls back to importedAt.
 */
private fun Mr20RecordUi.previewTime(query: CardFilterQuery): LocalDateTime =
    if (query.sortBy == CardFilterQuery.SortBy.MEETING_TIME) {
        recordedAt
    } else {
        importedAt
    }
