/*
 * Parses MR20 file names into a strictly checked timestamp, session key, sequence and naming
 * grammar, and turns a confirmed RTC start into epoch milliseconds.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRtc
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

data class Mr20SessionFile(
    val rtc: String,
    val sessionKey: String,
    val sequence: Int,
    val grammar: String
) {
    companion object {
        private val pattern =
            Regex("""([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}-[0-9]{2}-[0-9]{2})(?:_([0-9]{3}|[NV][0-9]{2}))?""")
        private val format = DateTimeFormatter.ofPattern("uuuu-MM-dd HH-mm-ss")
            .withResolverStyle(ResolverStyle.STRICT)

        /**
         * Null unless quality is confirmed and the zone is a known zone ID; an unparseable start
         * also gives null.
         */
        fun confirmedRecordingTime(rtc: RecordingSessionRtc): Long? = runCatching {
            if (rtc.timeQuality != "confirmed" ||
                rtc.timeZone !in ZoneId.getAvailableZoneIds()
            ) {
                return@runCatching null
            }
            LocalDateTime.parse(rtc.startRaw, format)
                .atZone(ZoneId.of(rtc.timeZone))
                .toInstant()
                .toEpochMilli()
        }.getOrNull()

        fun parse(name: String): Mr20SessionFile? {
            val match = pattern.matchEntire(name.removeSuffix(".mp3")) ?: return null
            val rtc = match.groupValues[1]
            // The strict resolver rejects impossible calendar values that the regex lets through.
            if (runCatching { LocalDateTime.parse(rtc, format) }.isFailure) return null
            // With no suffix the group is empty and the sequence is 0.
            val part = match.groupValues[2]
            val interruptionReason = part.firstOrNull()
                ?.takeIf { code -> code == 'N' || code == 'V' }
            // N and V suffixes get their own session key, so "_N03" gives key rtc_N, sequence 3,
            // mode-tagged-v1, while "_007" gives key rtc, sequence 7, legacy.
            val key = interruptionReason?.let { "${rtc}_$it" } ?: rtc
            return Mr20SessionFile(
                rtc,
                key,
                part.takeIf { it.isNotEmpty() }?.takeLast(
                    if (interruptionReason == null) 3 else 2
                )?.toInt() ?: 0,
                if (interruptionReason == null) "legacy" else "mode-tagged-v1"
            )
        }
    }
}
