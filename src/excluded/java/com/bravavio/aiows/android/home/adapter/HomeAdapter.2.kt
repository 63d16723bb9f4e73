package com.bravavio.aiows.android.home.adapter

import android.content.Context
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.DeviceRecordingTimeResolver
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.HomeDateGrouping
import java.time.Instant
import java.time.ZoneId

/**
 * Card timestamp:
 * - Cloud records without a transcript type, recording source, device file or local file:
 *   meetingTime, falling back to created_at
 * - Otherwise: the recording epoch of the local hold, the cloud record or the local file
 */
internal fun resolveCardDisplayTime(ctx: Context, card: HomeCardTask.Card): String? {
    val vo = card.cardVo
    // Any recording marker (transcript type, recording source, device file key, local hold or
    // local file) switches the card from meeting time to a recording epoch.
    val usesRecordingEpoch = vo?.type == "transcript" ||
        vo?.recordingSource != null ||
        (vo?.payload?.links?.deviceFileKey != null) ||
        card.localPhoneHold != null ||
        card.cardFileInfoEntity != null
    if (vo != null && !usesRecordingEpoch) {
        // Cloud record: priority order:
        //   payload.info.meetingTime (epoch ms) > created_at
        val meetingTimeStr = vo?.payload?.info?.meetingTime
        val cloudTimeStr = DateFormatter.formatEpochToCustom(ctx, meetingTimeStr)
        return cloudTimeStr ?: DateFormatter.formatIsoToCustomOrNull(ctx, vo.created_at)
    }
    val now = Instant.now()
    val displayZone = ZoneId.systemDefault()
    // A local phone hold wins over the cloud record; the local file entity is consulted only when
    // there is no cloud record at all.
    val localRecordingEpoch = card.localPhoneHold
        ?.let { validHomeRecordingEpoch(it.recordedAtMs, now, displayZone) }
        ?: if (vo != null) {
            homeCloudRecordingEpoch(vo, now, displayZone)
        } else {
            card.cardFileInfoEntity?.let { homeLocalRecordingEpoch(it, now, displayZone) }
        }
    // Null when no source yields a valid epoch, so the card shows no time rather than a wrong one.
    return localRecordingEpoch?.let { epoch ->
        formatHomeRecordingDate(ctx, Instant.ofEpochMilli(epoch).atZone(displayZone))
    }
}

/**
 * Card "latest time" used for sorting and grouping.
 */
internal fun resolveCardSortTimeMs(
    card: HomeCardTask.Card,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): Long? {
    // A local hold's recordedAtMs is returned as is, before any cloud or file time.
    card.localPhoneHold?.let { return it.recordedAtMs }

    // For transcripts, a meeting time that falls on a future recording date is skipped and the
    // next source is tried; other types keep it even if it lies ahead.
    DateFormatter.normalizeEpochToMs(card.cardVo?.payload?.info?.meetingTime)
        ?.takeIf { cloudEpoch ->
            card.cardVo?.type != "transcript" ||
                !DateFormatter.isFutureRecordingDate(cloudEpoch, now, zone)
        }
        ?.let { return it }

    // File entity times are used only when there is no cloud record; with a cloud record they are
    // never read here.
    if (card.cardVo == null) {
        if (card.cardFileInfoEntity?.sourceDeviceType != null) {
            DeviceRecordingTimeResolver
                .displayRecordingEpoch(card.cardFileInfoEntity?.fileName, now, zone)
                ?.let { return it }
        }
        DateFormatter.normalizeEpochToMs(card.cardFileInfoEntity?.createdAt)?.let { return it }
    }
    // Only the last path segment of the device file key is passed, since the recording time is
    // parsed from the file name.
    card.cardVo?.payload?.links?.deviceFileKey
        ?.substringAfterLast('/')
        ?.let { key ->
            DeviceRecordingTimeResolver
                .displayRecordingEpoch(key, now, zone)
                ?.let { return it }
        }

    // Order matters: device file key time beats created_at, which beats the local file name.
    DateFormatter.parseIsoToEpochMs(card.cardVo?.created_at)?.let { return it }

    // Only files not synced from a device fall back to the time in their file name.
    if (card.cardFileInfoEntity?.sourceDeviceType == null) {
        return DateFormatter.parseFileNameToEpochMs(card.cardFileInfoEntity?.fileName)
    }

    // A device-synced file with no other usable time gets no sort time.
    return null
}

internal fun groupTitleRes(bucket: HomeDateGrouping.Bucket): Int = when (bucket) {
    HomeDateGrouping.Bucket.PENDING_UPLOAD -> R.string.home_group_pending_upload
    HomeDateGrouping.Bucket.TODAY -> R.string.home_group_today
    HomeDateGrouping.Bucket.YESTERDAY -> R.string.home_group_yesterday
    HomeDateGrouping.Bucket.THIS_WEEK -> R.string.home_group_this_week
    HomeDateGrouping.Bucket.LAST_WEEK -> R.string.home_group_last_week
    HomeDateGrouping.Bucket.EARLIER -> R.string.home_group_earlier
}
