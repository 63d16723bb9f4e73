/*
 * Builds the duration labels for Home cards by passing milliseconds to DurationFormatter, and
 * returns "00:00" when a zero duration was actually measured rather than missing.
 */
package com.bravavio.aiows.android.home.adapter

import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.utils.DurationFormatter

/** Cloud transcript duration from `audioRef.durationMs`; legacy `meetingDuration` fallback. */
internal fun homeCardDurationText(info: InfoData?, measuredZero: Boolean = false): String? {
    // A durationMs of zero or less counts as absent, so meetingDuration is used instead.
    val ref = info?.audioRef?.durationMs?.takeIf { it > 0 }
    if (ref == null && measuredZero && info?.meetingDuration == 0L) return "00:00"
    return DurationFormatter.format(ref ?: info?.meetingDuration)
}

/** Local phone file duration display on Home cards. */
internal fun homeLocalRecordingDurationText(
    seconds: Int?,
    measuredMilliseconds: Long? = null,
): String? {
    measuredMilliseconds
        ?.takeIf { it >= 0 }
        ?.let { return if (it == 0L) "00:00" else DurationFormatter.format(it) }

    // Seconds of zero or less become null; for example, 90 becomes 90000 ms.
    val displayMs = seconds?.takeIf { it > 0 }?.toLong()?.times(1_000L)
    return DurationFormatter.format(displayMs)
}
