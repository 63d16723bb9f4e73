/*
 * Records where a card sits in a sorted list, so a window can be bounded at that card. The factory
 * takes the card, the active filter query and one clock reading. It copies the query's sort field
 * and direction and the card id, and derives a sort timestamp. The same now and zone feed both the
 * timestamp and the group bounds, so both are computed against one instant.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.MeetingAtResolver
import java.time.Instant
import java.time.ZoneId

/**
 * 卡片窗口边界：排序字段 + 方向 + 时间参照 + 桶边界。
 *
 * - [meetingAt] = [MeetingAtResolver.resolve]（仅 MEETING_TIME 排序时取 payload 的会议时间，否则回落 created_at）；
 * - 桶边界：新→旧（DESC）为 null，旧→新（ASC）= 按 now 计算的分组边界（毫秒）。
 */
data class CardWindowBoundary(
    val meetingAt: Long,
    val cardId: String,
    val sortBy: CardFilterQuery.SortBy = CardFilterQuery.SortBy.MEETING_TIME,
    val order: CardFilterQuery.Order = CardFilterQuery.Order.DESC,
    val dateGroupBounds: List<Long>? = null,
    val referenceNow: Long? = null,
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    companion object {
        /**
         * The caller supplies now so that the resolved timestamp, the recording cutoff and the
         * group bounds all use one instant, which is also kept as referenceNow.
         */
        fun from(
            card: CardVo,
            query: CardFilterQuery,
            now: Long,
            zone: ZoneId = ZoneId.systemDefault(),
        ): CardWindowBoundary {
            val meetingAt = MeetingAtResolver.resolve(
                rawMeetingTime = if (query.sortBy == CardFilterQuery.SortBy.MEETING_TIME) {
                    card.payload?.info?.meetingTime
                } else {
                    // For any sort field other than MEETING_TIME no payload time is passed, so a
                    // card's meeting time never affects its boundary.
                    null
                },
                createdAtIso = card.created_at,
                nowMs = now,
                recordingTimeBeforeMs = DateFormatter.recordingTimeBefore(Instant.ofEpochMilli(now), zone),
            )
            return CardWindowBoundary(
                meetingAt = meetingAt,
                cardId = card.card_id,
                sortBy = query.sortBy,
                order = query.order,
                dateGroupBounds = if (query.order == CardFilterQuery.Order.ASC) {
                    // Each group spec entry computed from now in the given zone becomes its
                    // epoch-millisecond instant, in the spec's order.
                    CardFilterQuery
                        .groupSpec(Instant.ofEpochMilli(now), zone)
                        .map { it.at.toEpochMilli() }
                } else {
                    null
                },
                referenceNow = now,
                zone = zone,
            )
        }
    }
}
