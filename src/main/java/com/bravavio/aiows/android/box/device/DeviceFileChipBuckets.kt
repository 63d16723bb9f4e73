package com.bravavio.aiows.android.box.device

/**
 * The file-manager chips (all, pending, imported) and the home pill, counted from each file's
 * [DeviceFileSyncState].
 */
internal object DeviceFileChipBuckets {

    enum class Bucket { PENDING, IMPORTED, ALL_ONLY }

    /** Counts of the three chips; null counts are unknown (a directory listing is incomplete). */
    data class ChipCounts(val all: Int?, val pending: Int?, val imported: Int?) {
        companion object {
            val UNKNOWN = ChipCounts(null, null, null)
        }
    }

    /** One directory's counts; [all] counts every listed file, whichever bucket it is in. */
    data class DirectoryBuckets(val all: Int, val pending: Int, val imported: Int) {
        val total: Int get() = all
    }

    fun bucketOf(state: DeviceFileSyncState): Bucket = when (state) {
        DeviceFileSyncState.PENDING, DeviceFileSyncState.FAILED -> Bucket.PENDING
        DeviceFileSyncState.IMPORTED, DeviceFileSyncState.PROCESSING, DeviceFileSyncState.UPLOADED -> Bucket.IMPORTED
        DeviceFileSyncState.EMPTY, DeviceFileSyncState.SKIPPED -> Bucket.ALL_ONLY
    }

    /** Only files still waiting for import count toward the home pill. */
    fun countsTowardHomePill(state: DeviceFileSyncState): Boolean = state == DeviceFileSyncState.PENDING
}
