/*
 * Turns this user's locally synced MR20 rows into pending list items and merges them into the
 * remote list. The constructor filters rows once into files and derives pending from them, so
 * later calls see a fixed snapshot. merge uses files to fill in missing remote durations and
 * pending to add local items the remote cards do not already cover. earliestDate reads pending
 * only.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.box.filesync.DeviceRecordingTimeResolver
import com.bravavio.aiows.android.box.filesync.Mr20SessionStore
import com.bravavio.aiows.android.common.utils.DeviceRecordingDuration
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.view.HomeOrphanBoxCardRule
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * MR20 列表的本地录音派生：筛选本人的 MR20 行，生成待上传条目并与远端列表合并。
 */
class Mr20LocalRecordings(
    rows: List<CardFileInfoEntity> = emptyList(),
    owner: String? = null,
    zone: ZoneId = ZoneId.systemDefault(),
    entries: Map<Long, Mr20SessionStore.Entry> = emptyMap(),
    private val independentLocalKeys: Set<String> = emptySet(),
    importTimes: Map<Long, Long> = emptyMap(),
) {

    /** 参与排除比较的全部行，包括当前不展示的本地行。 */
    private val files = rows.filter {
        // A null owner matches no row, so files and pending stay empty and merge returns only the
        // remote items.
        owner != null &&
            it.ownerFingerprint == owner &&
            it.sourceDeviceType == 3 &&
            (it.cloudPipelineReleased || it.isLocalOnly) &&
            it.sessionId.isNullOrBlank()
    }

    /**
     * Only rows that HomeOrphanBoxCardRule accepts become visible items, but hidden rows stay in
     * files and can still supply durations in merge.
     */
    private val pending = files
        .filter { HomeOrphanBoxCardRule.shouldShow(it, setOf(3), false) }
        .map { row ->
            val captured = DeviceRecordingTimeResolver.displayRecordingEpoch(row.fileName, zone = zone)
                ?.let(Instant::ofEpochMilli)
            // Import time comes from importTimes when it is positive, then from createdAt when
            // positive, and is null otherwise.
            val imported = importTimes[row.id]?.takeIf { it > 0 }
                ?.let(Instant::ofEpochMilli)
                ?: row.createdAt.takeIf { it > 0 }?.let(Instant::ofEpochMilli)
            // recordedAt prefers the time taken from the file name and importedAt prefers the
            // import time; each falls back to the other and then to EPOCH. For example, if there
            // is no file-name time and the import time is 1_700_000_000_000, both use the import
            // time and timeKnown is false.
            val effectiveInstant = captured ?: imported ?: Instant.EPOCH
            Mr20RecordUi(
                id = "local:${row.id}",
                recordedAt = effectiveInstant.atZone(zone).toLocalDateTime(),
                importedAt = (imported ?: captured ?: Instant.EPOCH)
                    .atZone(zone).toLocalDateTime(),
                title = row.title.orEmpty(),
                description = "",
                minutes = minutes(
                    row.measuredDurationMs?.takeIf { it >= 0L }
                        ?: DeviceRecordingDuration.millis(row.duration)
                ),
                keyEvent = false,
                status = if (row.isLocalOnly) {
                    // Rows that exist only locally count as finished, while released rows wait for
                    // the cloud to process them.
                    Mr20RecordStatus.DONE
                } else {
                    Mr20RecordStatus.PROCESSING
                },
                sourceFile = row,
                durationMs = row.measuredDurationMs?.takeIf { it >= 0L }
                    ?: DeviceRecordingDuration.millis(row.duration),
                timeKnown = captured != null,
                uploadTimeKnown = imported != null,
                localImportedAtMs = (imported ?: captured)?.toEpochMilli(),
            )
        }

    /** 将本地待上传行并入远端列表，并为缺时长的远端 MR20 卡片补齐时长。 */
    fun merge(
        remote: List<Mr20RecordUi>,
        includePending: Boolean = true,
    ): List<Mr20RecordUi> {
        // Only remote items that carry a sourceCard can hide local rows.
        val displayedCards = remote.mapNotNull { it.sourceCard }
        val ids = displayedCards.mapTo(mutableSetOf()) { it.card_id }
        val deviceKeys = displayedCards
            .mapNotNull { it.payload.links?.deviceFileKey?.takeIf { value -> value.isNotBlank() } }
            .toSet()
        // 远端 MR20 卡片缺时长时，用匹配的本地分段时长累加补齐。
        val details = remote.map { model ->
            if (model.durationMs != null) return@map model
            // Only cards whose recordingSource is 3 get their durations filled in.
            val card = model.sourceCard ?: return@map model
            if (card.recordingSource != 3) return@map model
            val deviceFileKey = card.payload.links?.deviceFileKey?.takeIf { it.isNotBlank() }
            // A local row belongs to a card by cardId matching the item id, or by the same
            // non-blank device file key.
            val rows = files.filter { row ->
                row.cardId == model.id ||
                    (deviceFileKey != null && row.deviceFileKey == deviceFileKey)
            }
            // 本地分段不全或任一段时长未知时保留原值。
            if (rows.isEmpty() || rows.size < model.segments) return@map model
            val durations = rows.map {
                it.measuredDurationMs?.takeIf { value -> value >= 0L }
                    ?: DeviceRecordingDuration.millis(it.duration)
            }
            // A single unknown segment length would undercount the total.
            if (durations.any { it == null }) return@map model
            // For example, segments of 90_000 and 45_000 ms add up to 135_000 ms, which minutes
            // rounds up to 3.
            val total = durations.filterNotNull().sum()
            model.copy(minutes = minutes(total), durationMs = total)
        }
        // Callers that pass false get the remote list with durations filled in and no local items.
        if (!includePending) return details
        // 已被远端卡片（按 cardId，无 cardId 时按设备文件键）覆盖的本地行不再展示，
        // 独立保留的本地键除外。
        val pendingForDisplay = pending.filterNot { item ->
            val row = requireNotNull(item.sourceFile)
            // A key in independentLocalKeys keeps a row visible even when a card covers it.
            row.deviceFileKey !in independentLocalKeys &&
                if (row.cardId.isNullOrBlank()) {
                    // A row with no cardId and no device file key matches nothing here and stays
                    // visible.
                    row.deviceFileKey in deviceKeys
                } else {
                    row.cardId in ids
                }
        }
        // Remote items come first, followed by pending items in row order; nothing here sorts
        // them.
        return details + pendingForDisplay
    }

    /**
     * 远端库存完整且全部待处理行的时间可信时，返回本地与远端中最早的日期；
     * 否则返回 null。
     */
    fun earliestDate(remote: Mr20EarliestDate.Result): LocalDate? =
        if (remote.complete && pending.all { it.timeKnown }) {
            // With no pending items, local.minOrNull is null and the result is the remote date, or
            // null if that is null too.
            pending.map { it.recordedAt.toLocalDate() }.let { local ->
                listOfNotNull(remote.date, local.minOrNull()).minOrNull()
            }
        } else null

    /**
     * Rounds up, so 1 ms gives 1, 60_000 gives 1 and 60_001 gives 2.
     */
    companion object {
        /** 毫秒向上取整为分钟，空值记 0。 */
        private fun minutes(durationMs: Long?): Int =
            (((durationMs ?: 0L) + 59_999L) / 60_000L).toInt()
    }
}
