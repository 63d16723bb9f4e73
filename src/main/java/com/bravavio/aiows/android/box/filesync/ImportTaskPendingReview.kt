package com.bravavio.aiows.android.box.filesync

/**
 * In-memory record of one import file marked for separate review.
 *
 * `fileKey` is the identity produced by [ImportTaskFile.key] for the device.
 */
data class ImportTaskPendingReview(
    val fileKey: String,
    val deviceMac: String,
    val dir: String,
    val recordingId: String,
    val name: String,
    val recordingEpochMs: Long?,
    val durationSec: Int,
    val markedAtMs: Long,
) {
    /**
     * Snapshots the file's fields at marking time, so the entry keeps its values if the source
     * file changes. The key is derived with the same device MAC stored alongside it, keeping the
     * two consistent.
     */
    companion object {
        /** Builds a review entry from an [ImportTaskFile], marked at [nowMs]. */
        fun from(deviceMac: String, file: ImportTaskFile, nowMs: Long): ImportTaskPendingReview =
            ImportTaskPendingReview(
                fileKey = file.key(deviceMac),
                deviceMac = deviceMac,
                dir = file.dir,
                recordingId = file.recordingId,
                name = file.name,
                recordingEpochMs = file.recordingEpochMs,
                durationSec = file.durationSec,
                markedAtMs = nowMs,
            )
    }
}
