/*
 * Derives a recording time in epoch milliseconds for a pending-file row. It prefers an MR20 device
 * timestamp, then a verified HERA_CLIP clock, then the time parsed from the file name.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.time.Instant
import java.time.ZoneId

/**
 * Recording-time helpers for pending-file rows.
 */
internal object DeviceRecordingTimeResolver {

    /**
     * Reads the file name's local time in the given zone. It yields null if the name cannot be
     * parsed, falls before the cutoff, or counts as future relative to now.
     */
    fun displayRecordingEpoch(
        fileName: String?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long? = DateFormatter.parseFileNameLocalTime(fileName)
        ?.atZone(zone)
        ?.toInstant()
        ?.toEpochMilli()
        // Nothing earlier than 2020-01-01T00:00:00Z is accepted.
        ?.takeIf { it >= 1_577_836_800_000L }
        ?.takeIf { !DateFormatter.isFutureRecordingDate(it, now, zone) }

    fun resolve(
        row: CardFileInfoEntity,
        verifiedClockEpochMs: Long? = null,
    ): Long? {
        // An MR20 row that is still importing and has no positive createdAt yields null instead of
        // falling back to the file name.
        if (
            row.sourceDeviceType == DeviceType.MR20.apiValue &&
            row.importProcessing != null &&
            row.createdAt <= 0L
        ) {
            return null
        }
        val device = row.createdAt
            .takeIf { row.sourceDeviceType == DeviceType.MR20.apiValue && it > 0L }
        // The verified clock counts only for HERA_CLIP rows, and only when it exactly equals
        // createdAt.
        val derivedClock = verifiedClockEpochMs
            ?.takeIf {
                row.sourceDeviceType == DeviceType.HERA_CLIP.apiValue &&
                    it > 0L &&
                    it == row.createdAt
            }
        // Example: an MR20 row with createdAt 0 and importProcessing null skips the early return
        // and both candidates, so the file-name parse decides.
        return device ?: derivedClock ?: DateFormatter.parseFileNameToEpochMs(row.fileName)
    }
}
