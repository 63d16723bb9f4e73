package com.bravavio.aiows.android.home.filter

import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.home.adapter.resolveCardSortTimeMs
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.SampleCards
import java.time.Instant
import java.time.ZoneId

/**
 * Projects the flat row stream into the grouped list the Home list renders, given the
 * active [CardFilterQuery] and the server-supplied per-bucket counts.
 *
 * Output ordering (top -> bottom):
 *   placeholder cards without any data -> Pending upload group (Created At only) ->
 *   real cards bucketed by their per-sort time axis -> cards in buckets outside the
 *   render order -> sample cards -> remaining non-card rows.
 *
 * Within a bucket, cards are sorted by their time value in the direction given by
 * [CardFilterQuery.Order].
 */
object HomeListProjection {

    /**
     * Stateless - does not read or mutate the adapter. The caller hands in
     * collapse state plus the "now" / zone used to bind bucket boundaries to the
     * device's current clock.
     */
    fun group(
        rows: List<HomeCardTask>,
        query: CardFilterQuery,
        serverCounts: List<Int>?,
        collapsed: Set<HomeDateGrouping.Bucket>,
        now: Instant,
        zone: ZoneId
    ): List<HomeCardTask> {
        // An empty input is returned as the same list instance, not a copy.
        if (rows.isEmpty()) return rows
        // Nothing to group without at least one populated card.
        if (rows.none {
                it is HomeCardTask.Card &&
                    (it.cardVo != null || it.cardFileInfoEntity != null || it.localPhoneHold != null)
            }
        ) return rows

        val groupSpec = CardFilterQuery.groupSpec(now, zone)
        // In MEETING_TIME mode the server counts are ignored as soon as any card
        // with a device file has no meeting time or a future one.
        val effectiveBucketTotals: Map<HomeDateGrouping.Bucket, Int>? = when {
            // When sorting by meeting time, one card with a device file and no meeting time (or a
            // future one) drops all server totals, so headers show no server counts.
            query.sortBy == CardFilterQuery.SortBy.MEETING_TIME && rows.any { task ->
                val cardVo = (task as? HomeCardTask.Card)?.cardVo
                val meetingTimeMs = DateFormatter.normalizeEpochToMs(cardVo?.payload?.info?.meetingTime)
                val deviceFileKey = cardVo?.payload?.links?.deviceFileKey
                deviceFileKey != null && (
                    meetingTimeMs == null || DateFormatter.isFutureRecordingDate(
                        epochMs = meetingTimeMs,
                        now = now,
                        zone = zone
                    )
                )
            } -> null

            else -> HomeDateGrouping.parse(serverCounts, groupSpec)
        }

        // LinkedHashMap keeps buckets in first-seen row order, which the trailing loop relies on.
        // The time may be null when a card has no parsable time.
        val byBucket = LinkedHashMap<HomeDateGrouping.Bucket, MutableList<Pair<HomeCardTask, Long?>>>()
        val invalids = ArrayList<HomeCardTask>()
        val failures = ArrayList<HomeCardTask>()
        val samples = ArrayList<HomeCardTask>()
        val pendingUploads = ArrayList<HomeCardTask.Card>()

        for (task in rows) {
            when (task) {
                is HomeCardTask.GroupHeader -> Unit
                is HomeCardTask.Card -> {
                    if (task.cardVo == null && task.cardFileInfoEntity == null && task.localPhoneHold == null) {
                        invalids += task
                    } else if (SampleCards.isSample(task)) {
                        // Sample cards stay out of the date buckets in every sort mode.
                        samples += task
                    } else if (
                        query.sortBy == CardFilterQuery.SortBy.CREATED_AT &&
                        HomePendingUploads.includes(task)
                    ) {
                        // Created At mode shows pending uploads as their own group.
                        pendingUploads += task
                    } else {
                        // Cloud cards use created_at unless sorting by meeting time;
                        // everything else uses the card's own sort time.
                        val timeMs = if (task.cardVo != null &&
                            query.sortBy != CardFilterQuery.SortBy.MEETING_TIME
                        ) {
                            DateFormatter.parseIsoToEpochMs(task.cardVo?.created_at)
                        } else {
                            resolveCardSortTimeMs(task, now, zone)
                        }
                        val bucket = HomeDateGrouping.bucketOf(timeMs, groupSpec)
                        byBucket.getOrPut(bucket) { ArrayList() }.add(task to timeMs)
                    }
                }
                else -> failures += task
            }
        }

        val orderDesc = query.order == CardFilterQuery.Order.DESC
        val renderBuckets = effectiveBucketTotals?.let { HomeDateGrouping.group(it, orderDesc) }
        // This receives the raw totals, not renderBuckets. Loaded buckets are merged in, so
        // local-only buckets still get a position.
        val renderOrder = HomeDateGrouping.renderOrderIncludingLoadedBuckets(
            counts = effectiveBucketTotals,
            loadedBuckets = byBucket.keys,
            newestFirst = orderDesc
        )

        // This is a capacity hint only. It assumes at most a header plus one entry per bucket,
        // plus one pending header. For example, 3 buckets and 2 pending cards reserve 6 + 2 + 1
        // slots before the other lists.
        val projected = ArrayList<HomeCardTask>(
            failures.size + samples.size + invalids.size + pendingUploads.size + byBucket.size * 2 + 1
        )
        projected += invalids
        // Pending uploads follow the placeholder rows as one group.
        if (pendingUploads.isNotEmpty()) {
            val pendingBucket = HomeDateGrouping.Bucket.PENDING_UPLOAD
            val isCollapsed = pendingBucket in collapsed
            projected += HomeCardTask.GroupHeader(
                bucket = pendingBucket,
                count = pendingUploads.size,
                collapsed = isCollapsed
            )
            if (!isCollapsed) {
                // Newest import first, then by local entity id.
                projected += pendingUploads.sortedWith(
                    compareByDescending<HomeCardTask.Card> { it.localImportedAtMs ?: 0L }
                        .thenBy { it.cardFileInfoEntity?.id ?: 0L }
                )
            }
        }
        // Iterate in render order; empty buckets are skipped unless collapsed.
        for (bucket in renderOrder) {
            val list = byBucket[bucket] ?: emptyList()
            val sorted = list
                .sortedWith { a, b -> HomeDateGrouping.compareDates(a.second, b.second, orderDesc) }
                .map { it.first as HomeCardTask.Card }
            val isCollapsed = bucket in collapsed
            // A collapsed bucket keeps its header even when it has no loaded cards, so the user
            // can still expand it.
            if (sorted.isEmpty() && !isCollapsed) continue

            // The server count is only shown when every card in the bucket is a cloud card.
            val totalForHeader: Int? = renderBuckets?.firstOrNull { it.bucket == bucket }
                ?.count?.takeIf { sorted.all { c -> c.cardVo != null } }

            projected += HomeCardTask.GroupHeader(
                bucket = bucket,
                count = totalForHeader,
                collapsed = isCollapsed
            )
            if (!isCollapsed) {
                projected.addAll(sorted)
            }
        }

        // Buckets that have cards but are missing from the render order are appended here without
        // a header or sorting, in the order they were first seen.
        for (bucket in byBucket.keys.filter { it !in renderOrder }) {
            byBucket.getValue(bucket).map { it.first as HomeCardTask.Card }.let { projected.addAll(it) }
        }

        projected += samples
        projected += failures
        return projected
    }
}
