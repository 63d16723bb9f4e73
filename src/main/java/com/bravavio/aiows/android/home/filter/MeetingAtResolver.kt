/*
 * Converts a meeting time in seconds or milliseconds, or else an ISO creation time, into epoch
 * milliseconds. Returns 0 when neither gives a plausible value.
 */
package com.bravavio.aiows.android.home.filter

import com.bravavio.aiows.android.common.utils.DateFormatter

/**
 * 将接口返回的会议时间（毫秒整数 / 秒整数）与创建时间（ISO 字符串）统一解析为毫秒 Epoch。
 */
object MeetingAtResolver {

    /** 可信时间下限（2000-01-01 UTC）。 */
    const val MIN_PLAUSIBLE_MS: Long = 946_684_800_000L

    /** 毫秒判断阈值：小于该值视为秒级时间戳（10 位秒级时间戳约 1e9）。 */
    const val MS_THRESHOLD: Long = 100_000_000_000L

    private const val ONE_YEAR_MS: Long = 365L * 24L * 60L * 60L * 1_000L

    fun resolve(
        rawMeetingTime: Long?,
        createdAtIso: String?,
        nowMs: Long,
        recordingTimeBeforeMs: Long? = null,
    ): Long {
        // 兜底链：优先基于 meeting_time（含单位归一化），失败再基于 created_at 解析
        val normalizedFromMeeting = normalize(rawMeetingTime, nowMs)
            ?.takeIf { recordingTimeBeforeMs == null || it < recordingTimeBeforeMs }
        // A meeting time not earlier than recordingTimeBeforeMs is also discarded, so the
        // created-at value is used instead.
        return normalizedFromMeeting
            ?: DateFormatter.parseIsoToEpochMs(createdAtIso)?.let { normalize(it, nowMs) }
            ?: 0L
    }

    private fun normalize(raw: Long?, nowMs: Long): Long? {
        if (raw == null || raw <= 0L) return null
        // Example: 1_700_000_000 is below the threshold, so it becomes 1_700_000_000_000 ms.
        val ms = if (raw < MS_THRESHOLD) raw * 1_000L else raw
        val plausible = ms >= MIN_PLAUSIBLE_MS &&
            ms <= nowMs + ONE_YEAR_MS
        return ms.takeIf { plausible }
    }
}
