/*
 * Decides which calendar day a pending MR20 row belongs to. recordedAt works out the recording
 * instant, taken from the session entry for non-legacy sessions and from the file otherwise.
 * matches combines that instant with the ownership and state checks.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.box.filesync.DeviceRecordingTimeResolver
import com.bravavio.aiows.android.box.filesync.Mr20SessionFile
import com.bravavio.aiows.android.box.filesync.Mr20SessionStore
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * MR20 待上传行的日历日归属。已有 cardId 的行不参与匹配。
 */
object Mr20PendingDayRule {

    /**
     * A row whose time cannot be resolved never matches, because null is never equal to date.
     */
    fun matches(
        row: CardFileInfoEntity,
        owner: String,
        date: LocalDate,
        zone: ZoneId,
        entry: Mr20SessionStore.Entry?,
    ): Boolean =
        row.ownerFingerprint == owner &&
            row.sourceDeviceType == 3 &&
            row.cloudPipelineReleased &&
            row.status < 10 &&
            row.cardId.isNullOrBlank() &&
            recordedAt(row, entry)?.atZone(zone)?.toLocalDate() == date

    /**
     * 非旧版会话以会话记录的起始时间和时区为准（时间质量未确认时返回 null），
     * 否则由文件本身解析录制时间。
     */
    fun recordedAt(row: CardFileInfoEntity, entry: Mr20SessionStore.Entry?): Instant? {
        // Once a non-legacy entry exists, the file itself is never consulted, even when the
        // session data is incomplete.
        if (entry != null && !entry.legacy) {
            val rtc = entry.request?.rtc
            val timeZone = rtc?.timeZone ?: entry.timeZone
            // Without request RTC data, the start time is read from the parsed stopped file.
            val startRaw = rtc?.startRaw
                ?: entry.stoppedFile?.let { Mr20SessionFile.parse(it) }?.rtc
            // The quality check applies only when rtc exists; without rtc, the entry's time zone
            // and the stopped file's start time are accepted as they are.
            if ((rtc == null || rtc.timeQuality == "confirmed") && timeZone != null && startRaw != null) {
                return runCatching {
                    // The time part uses hyphens instead of colons; a malformed string or an
                    // unknown zone id yields null through runCatching.
                    LocalDateTime.parse(startRaw, DateTimeFormatter.ofPattern("uuuu-MM-dd HH-mm-ss"))
                        .atZone(ZoneId.of(timeZone))
                        .toInstant()
                }.getOrNull()
            }
            return null
        }
        // This path is used for legacy entries and for rows with no entry.
        return DeviceRecordingTimeResolver.resolve(row)?.let(Instant::ofEpochMilli)
    }
}
