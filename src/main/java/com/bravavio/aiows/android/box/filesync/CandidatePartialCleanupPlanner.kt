/*
 * Decides which TrustedPrefixStore entries are leftover partial recordings. plan keeps an entry
 * only when its key has a non-blank segment after the last '/', neither the key nor that recording
 * id is carded, and the entry is old enough. planForTask limits this to files of one HERA_CLIP
 * task whose length on disk is below the expected size. It also protects the recording ids of
 * files that are done, files with a local audio path, and entries outside the task.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

object CandidatePartialCleanupPlanner {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is seven days.
     */
    const val DEFAULT_TTL_MILLIS: Long = 7L * 24L * 60L * 60L * 1000L

    data class Doomed(val key: String, val recordingId: String)

    fun planForTask(
        task: ImportTask,
        entries: List<TrustedPrefixStore.Entry>,
        cardedKeys: Set<String>,
        cardedRecordingIds: Set<String>,
        fileLength: (recordingId: String) -> Long?
    ): List<Doomed> {
        if (task.deviceType != DeviceType.HERA_CLIP) return emptyList()
        val activeKeys = task.files.map { it.key(task.deviceMac) }.toSet()
        val cardedRecordingIdSet = cardedRecordingIds + task.files
            .filter { it.state == ImportFileState.DONE || it.localAudioPath != null }
            .map { it.recordingId }
        /**
         * Entries whose keys are not in this task add their recording id to the protected set. A
         * task file that shares a recording id with such an entry is therefore kept.
         */
        val belongingRecordingIds = cardedRecordingIdSet + entries
            .filterNot { activeKeys.contains(it.key) }
            .map { it.key.substringAfterLast('/') }
        /**
         * The expected size is the authoritative size, or the catalog size when that is null.
         * Expected 1000 with 400 bytes on disk is selected, but 1000 bytes on disk or a missing
         * file is not.
         */
        val switchedKeys = task.files
            .filter { file ->
                val expectedBytes = file.authoritativeSizeBytes ?: file.catalogSizeBytes
                val actualBytes = fileLength(file.recordingId)
                expectedBytes != null && expectedBytes > 0L &&
                    actualBytes != null && actualBytes < expectedBytes
            }
            .map { it.key(task.deviceMac) }
            .toSet()
        /**
         * nowMillis of 0 with a null maxAgeMillis turns off the age check, so every short file
         * that is not protected is returned.
         */
        return plan(
            entries = entries.filter { switchedKeys.contains(it.key) },
            cardedKeys = cardedKeys,
            cardedRecordingIds = belongingRecordingIds,
            nowMillis = 0L,
            maxAgeMillis = null
        )
    }

    fun plan(
        entries: List<TrustedPrefixStore.Entry>,
        cardedKeys: Set<String>,
        cardedRecordingIds: Set<String>,
        nowMillis: Long,
        maxAgeMillis: Long?
    ): List<Doomed> = entries.mapNotNull { entry ->
        val recordingId = entry.key.substringAfterLast('/')
        // "AA/rec1" gives "rec1". A key with no '/' returns itself and is skipped, and "AA/" gives
        // a blank id and is skipped.
        if (recordingId.isBlank() || recordingId == entry.key) return@mapNotNull null
        if (cardedKeys.contains(entry.key) || cardedRecordingIds.contains(recordingId)) {
            return@mapNotNull null
        }
        // With now 10,000, updatedAt 4,000 and a limit of 6,000, the age is exactly 6,000, so the
        // entry counts as expired.
        val expired = maxAgeMillis == null || nowMillis - entry.updatedAt >= maxAgeMillis
        if (!expired) return@mapNotNull null
        Doomed(entry.key, recordingId)
    }
}
