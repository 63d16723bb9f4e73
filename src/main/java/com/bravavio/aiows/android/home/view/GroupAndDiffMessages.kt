/*
 * Builds the next home list and its change set together: the projection groups the timed cards
 * using the query, counts, collapsed buckets and clock, and DiffUtil then compares the result with
 * the list shown before.
 */
package com.bravavio.aiows.android.home.view

import androidx.recyclerview.widget.DiffUtil
import com.bravavio.aiows.android.home.adapter.HomeSnapshotDiff
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.HomeDateGrouping
import com.bravavio.aiows.android.home.filter.HomeListProjection
import java.time.Instant
import java.time.ZoneId

/**
 * Regroups [timedSource] with [HomeListProjection.group] and computes the [DiffUtil] result
 * against the [previous] list, returning both.
 */
internal fun groupAndDiffMessages(
    timedSource: List<HomeCardTask>,
    query: CardFilterQuery,
    counts: List<Int>,
    collapsed: Set<HomeDateGrouping.Bucket>,
    now: Instant,
    zone: ZoneId,
    previous: List<HomeCardTask>,
): Pair<List<HomeCardTask>, DiffUtil.DiffResult> {
    val patchedMessages = HomeListProjection.group(
        timedSource,
        query,
        counts,
        collapsed,
        now,
        zone,
    )
    // The returned list must be the one shown along with the diff, since the diff's positions
    // refer to it; calculateDiff runs on the caller's thread.
    return patchedMessages to DiffUtil.calculateDiff(HomeSnapshotDiff(previous, patchedMessages))
}
