/*
 * Picks the epoch shown as a home card's recording date and formats it for display. Candidate
 * times pass validHomeRecordingEpoch, which drops values that are too old or in the future. When a
 * preferred time fails, both the cloud and local paths fall back to DeviceRecordingTimeResolver
 * with a device key or a file name.
 */
@file:JvmName("HomeRecordingDateKt")

package com.bravavio.aiows.android.home.adapter

import android.content.Context
import android.text.format.DateFormat
import com.bravavio.aiows.android.box.filesync.DeviceFileKeyParts
import com.bravavio.aiows.android.box.filesync.DeviceRecordingTimeResolver
import com.bravavio.aiows.android.box.filesync.Mr20SessionFile
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.LocalizedDateTemplates
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.TimeZone

internal fun validHomeRecordingEpoch(
    epoch: Long?,
    now: Instant,
    zone: ZoneId
): Long? {
    val normalized = DateFormatter.normalizeEpochToMs(epoch) ?: return null
    // Anything before 2020-01-01T00:00:00Z is not a plausible recording time.
    if (normalized < 1577836800000L) return null
    return normalized.takeUnless {
        DateFormatter.isFutureRecordingDate(it, now = now, zone = zone)
    }
}

internal fun homeCloudRecordingEpoch(card: CardVo, now: Instant, zone: ZoneId): Long? {
    val context = card.payload.info?.recordingContext
    // Meeting time is used when timeQuality is "confirmed", or when there is no recordingContext,
    // unless the source is 3 and dayViewEligible is exactly false; a null dayViewEligible still
    // allows it.
    val useMeetingTime = context?.timeQuality == "confirmed" || (
        context == null &&
            !(card.recordingSource == 3 &&
                card.dayViewEligible == false)
        )
    if (useMeetingTime) {
        validHomeRecordingEpoch(card.payload.info?.meetingTime, now, zone)?.let { return it }
    }
    val deviceFileKey = card.payload.links?.deviceFileKey
    // When a deviceFileKey exists, only its parsed recordingId is used, and a failed parse leaves
    // the key null without trying the session path below.
    val key = if (deviceFileKey != null) {
        DeviceFileKeyParts.parse(deviceFileKey)?.recordingId
    } else {
        // Source-3 cards use rtcStartRaw only when Mr20SessionFile parses it back to the same rtc
        // and sessionKey equals raw, raw + "_N" or raw + "_V"; for raw "X", "X_V" passes and "X_A"
        // leaves the key null.
        context?.takeIf { card.recordingSource == 3 }
            ?.let { ctx -> ctx.sessionId.takeUnless(String?::isNullOrBlank)?.let {
                ctx.rtcStartRaw?.takeIf { raw ->
                    Mr20SessionFile.parse(raw)?.rtc == raw &&
                        (ctx.sessionKey == raw ||
                            ctx.sessionKey == "${raw}_N" ||
                            ctx.sessionKey == "${raw}_V")
                }
            } }
    }
    return DeviceRecordingTimeResolver.displayRecordingEpoch(key, now, zone)
}

internal fun homeLocalRecordingEpoch(
    row: CardFileInfoEntity,
    now: Instant,
    zone: ZoneId
): Long? {
    // With no sessionId and a source device type other than 3, createdAt is skipped and only the
    // file name is used.
    if (row.sessionId.isNullOrBlank() &&
        row.sourceDeviceType != 3
    ) {
        return DeviceRecordingTimeResolver.displayRecordingEpoch(row.fileName, now, zone)
    }
    validHomeRecordingEpoch(row.createdAt, now, zone)?.let { return it }
    return DeviceRecordingTimeResolver.displayRecordingEpoch(row.fileName, now, zone)
}

internal fun formatHomeRecordingDate(context: Context, time: ZonedDateTime): String {
    val date = Date.from(time.toInstant())
    val locale = AppLocaleResolver.effectiveLocale()
    val timeZone = TimeZone.getTimeZone(time.zone)
    // The year is left out only when the time falls in the current year of its own zone.
    val base = if (time.year == ZonedDateTime.now(time.zone).year) "MMMd" else "yMMMd"
    val clock = if (DateFormat.is24HourFormat(context)) "Hm" else "hm"
    // Date and clock are formatted separately with the app's effective locale and the time's zone,
    // then joined with a single space.
    return "${LocalizedDateTemplates.format(date, base, locale, timeZone)} " +
        LocalizedDateTemplates.format(date, clock, locale, timeZone)
}
